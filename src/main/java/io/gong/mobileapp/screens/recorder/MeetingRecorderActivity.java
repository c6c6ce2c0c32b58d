/*
 * Runs one meeting recording from a single screen. On a fresh open it checks the account's
 * recording permission, then asks for microphone and then calendar access, reads upcoming calendar
 * events and opens a picker. The picked event's attendee emails are looked up on the server and
 * merged into a participant list that is held here and also handed to the shared MeetingRecorder.
 * The floating button starts or stops that recorder. Stopping opens a naming dialog: save builds
 * upload metadata and queues the file with WorkManager, and delete removes the file. The recorder
 * outlives the activity, so onCreate rebuilds the screen from it when a recording is already
 * running, and onSaveInstanceState keeps the picked event as JSON for that case.
 */
package io.gong.mobileapp.screens.recorder;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.HapticFeedbackConstants;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.analytics2.AnalyticsManager;
import app.analytics2.MeetingRecorderEvent;
import app.analytics2.MeetingRecorderParam;
import app.analytics2.PermissionScreenEvent;
import app.analytics2.PermissionProperty;

import com.android.volley.VolleyError;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;

import dto.RecordingMetadata;
import dto.RecordingParticipant;
import dto.UserLookup;

import io.gong.mobileapp.AppModel;
import io.gong.mobileapp.R;
import io.gong.mobileapp.model.user.ExtendedUserDetails;
import io.gong.mobileapp.model.user.UserPermission;

import app.network.ActivityErrorListener;
import app.network.CachedResult;

import model.Participant;

import app.server.api.ServerApi;

import app.util.AppLog;
import app.util.AppUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import androidx.work.WorkRequest;

public class MeetingRecorderActivity extends AppCompatActivity {

    /**
     * Request codes route both permission results and the picker result.
     * onRequestPermissionsResult tells the two permission requests apart only by comparing against
     * the audio code, so these values must stay distinct.
     */
    private static final int PERMISSION_REQUEST_CODE_RECORD_AUDIO = 2001;
    private static final int PERMISSION_REQUEST_CODE_READ_CALENDAR = 2000;
    private static final int UPCOMING_MEETING_SELECTION_REQUEST_CODE = 1000;
    private static final String STATE_SELECTED_MEETING = "selected_meeting";

    private View centerLine;
    private TextView scheduledMeetingHeader;
    private TextView unscheduledRecordingMessage;
    private RecyclerView participantsRecyclerView;
    private MeetingRecorder recorder;
    private Chronometer recordingChronometer;
    private FloatingActionButton recordingFab;
    private ImageView stopRecordingImage;
    private AlertDialog calendarPermissionDialog;
    private AlertDialog recordPermissionDialog;
    private List<CalendarEventReader.CalendarEvent> scheduledMeetings;
    /**
     * -1 means no calendar event was picked. Any other value indexes scheduledMeetings and must
     * stay valid for that list, because showUploadDialog, uploadRecording and onSaveInstanceState
     * all call get() with it.
     */
    private int selectedMeetingIndex = -1;

    /**
     * populateParticipants appends to this list without clearing; onCreate refills it from the
     * recorder when the activity is recreated mid-recording. uploadRecording reads this list, not
     * the recorder's attendees.
     */
    private final List<Participant> participants = new ArrayList<>();

    /**
     * FLAG_ACTIVITY_SINGLE_TOP makes a start while this screen is already on top reuse that
     * instance instead of stacking a second recorder screen.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, MeetingRecorderActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    private static void showKeyboardFor(EditText editText) {
        AppUtils.setKeyboardVisible(editText, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the picker result is handled. A cancel or a null Intent leaves the current
        // selection and participants untouched.
        if (requestCode == UPCOMING_MEETING_SELECTION_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // The index refers to the scheduledMeetings list that loadScheduledMeetings
                    // passed to the picker.
                    selectedMeetingIndex = data.getIntExtra(ScheduledMeetingsDialog.SELECTED_MEETING_INDEX_EXTRA, -1);
                    AppLog.debug("Selected upcoming meeting index = " + selectedMeetingIndex);
                    loadSelectedMeetingParticipants();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsManager.getInstance().screen(getClass());

        setContentView(R.layout.activity_meeting_recorder);

        // Without the account-level permission, the alert is shown and onCreate returns before the
        // toolbar, the views or the recorder are set up.
        if (!AppModel.getInstance().getUser().hasPermission(UserPermission.MOBILE_MEETING_RECORDING_PERMISSION)) {
            AppLog.debug("User is not allowed by Vellum to use the meeting recorder");

            AppUtils.showAlertDialog(this, R.string.recorder_no_user_permission_dialog_title,
                    R.string.recorder_no_user_permission_dialog_message, "meeting_recorder", true);
            return;
        }

        setSupportActionBar(findViewById(R.id.toolbar_meeting_recorder));
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }

        scheduledMeetingHeader = findViewById(R.id.text_view_scheduled_meeting_header);
        unscheduledRecordingMessage = findViewById(R.id.recorder_unscheduled_recording_message);
        centerLine = findViewById(R.id.recorder_center_line);

        participantsRecyclerView = findViewById(R.id.recycler_view_scheduled_meeting_participants);
        participantsRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        recordingChronometer = findViewById(R.id.chronometer_recording);

        recordingFab = findViewById(R.id.recording_fab);
        recordingFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling the button for 2000 ms keeps a quick double tap from starting and then
                // immediately stopping a recording.
                AppUtils.disableViewTemporarily(recordingFab, 2000);

                recordingFab.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);

                 // The toggle reads the recorder's state rather than a local flag, so it stays
                 // correct in an activity that was recreated mid-recording.
                 if (!recorder.isRecording()) {
                     boolean recording = recorder.start();
                     AnalyticsManager.getInstance().trackEvent(MeetingRecorderEvent.MEETING_RECORDING_START);
                     if (!recording) {
                         Toast.makeText(MeetingRecorderActivity.this, "Failed to start recording", Toast.LENGTH_SHORT).show();
                     }
                 } else {
                     recorder.stop();

                     // toSeconds truncates, so a 95,400 ms recording is reported to analytics as
                     // "95".
                     long seconds = TimeUnit.MILLISECONDS.toSeconds(recorder.getDurationMillis());
                     String durationInSeconds = String.valueOf(seconds);
                     AnalyticsManager.getInstance().trackEventWithParam(MeetingRecorderEvent.MEETING_RECORDING_STOP,
                             MeetingRecorderParam.MEETING_DURATION,
                             durationInSeconds);
                     showUploadDialog();
                 }

                // This runs after either branch, so the chronometer and the stop image always
                // follow the recorder's current state.
                updateRecordingUi();
            }
        });

        stopRecordingImage = findViewById(R.id.image_view_stop_recording);

        // MeetingRecorder is a shared instance that outlives this activity, which is why its
        // isRecording() decides between restoring the screen and starting the permission flow.
        recorder = MeetingRecorder.getInstance(this);

        if (recorder.isRecording()) {
            // activity was restarted
            // The picked meeting itself is kept: the calendar window moves with the clock, so
            // reading it again could drop or shift that meeting.
            String selectedMeeting = savedInstanceState != null ? savedInstanceState.getString(STATE_SELECTED_MEETING) : null;
            // The event is only present if onSaveInstanceState ran with a selection. The list is
            // rebuilt with just that event and the index is set to 0, so later
            // get(selectedMeetingIndex) calls find it.
            if (selectedMeeting != null) {
                scheduledMeetings = new ArrayList<>(Collections.singletonList(new Gson().fromJson(selectedMeeting, CalendarEventReader.CalendarEvent.class)));
                selectedMeetingIndex = 0;
            }
            if (recorder.getAttendees() != null) {
                participants.addAll(recorder.getAttendees());
            }
            updateRecordingUi();
        } else {
            // When nothing is recording, the permission chain starts. It ends either in the
            // calendar picker or, if calendar access is refused, in an unscheduled recording
            // screen.
            ensureRecordPermissions();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved when no event was picked, so a recreated activity falls back to the
        // unscheduled state.
        if (selectedMeetingIndex != -1) {
            outState.putString(STATE_SELECTED_MEETING, new Gson().toJson(scheduledMeetings.get(selectedMeetingIndex)));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A request that is interrupted can deliver empty arrays; only the first entry is
        // examined, since each request here asks for one permission.
        if (permissions.length > 0 && grantResults.length > 0) {
            // Any code other than the audio code is treated as the calendar request.
            boolean isRecordAudioRequest = ((requestCode == PERMISSION_REQUEST_CODE_RECORD_AUDIO));

            // A preference flag keyed by the permission name is stored before the result is
            // checked, so it is set whether the user grants or denies.
            AppUtils.setPreferenceFlag(this, permissions[0]);
            String permissionName = isRecordAudioRequest? "record_audio" : "read_calendar";

            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                AppLog.debug("Meeting recording " + permissionName + " granted by user");

                // An audio grant goes back through ensureRecordPermissions so the calendar check
                // comes next; a calendar grant goes straight to loading events.
                if (isRecordAudioRequest) {
                    ensureRecordPermissions();
                } else {
                    loadScheduledMeetings();
                }
            } else {
                // shouldShowRequestPermissionRationale() returns false once the user chose 'don't ask again'
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                    AppLog.warn("Meeting recording " + permissionName + " permission: Got 'deny & don't ask again' by user");
                } else {
                    AppLog.warn("Meeting recording " + permissionName + " permission: Got 'deny' by user");
                }

                // Refusing the microphone closes the screen. Refusing the calendar keeps it open,
                // so recording can still go ahead without an event.
                if (isRecordAudioRequest) {
                    finish();
                }
            }
        } else {
            AppLog.error("Cannot handle permission response - permissions or grantResults arrays are empty");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The user may have granted a permission in Settings, so dismiss the related dialog if it's no longer needed
        dismissDialogIfGranted(recordPermissionDialog, Manifest.permission.RECORD_AUDIO);
        dismissDialogIfGranted(calendarPermissionDialog, Manifest.permission.READ_CALENDAR);
    }

    /**
     * Acts only on dialogs still referenced. The callbacks null the reference when the user asks
     * for the permission directly, and keep it when the Settings route is taken, so returning from
     * Settings lands here. A granted permission dismisses the dialog and reruns the whole chain; a
     * denied one shows the dialog again.
     */
    private void dismissDialogIfGranted(AlertDialog dialog, String permission) {
        if (dialog != null) {
            boolean granted = AppUtils.isPermissionGranted(this, permission);

            if (granted) {
                dialog.dismiss();

                // This runs for either permission. After a calendar grant it therefore leads to
                // loadScheduledMeetings and the picker.
                ensureRecordPermissions();
            } else {
                dialog.show();      // if it has already been dismissed by a user click, this will show it again
            }
        }
    }

    private void showCalendarPermissionDialog() {
        // showSettings (permanently denied) decides both the extra sentence
        // and whether the positive button opens app settings or asks for the permission directly.
        boolean showSettings = AppUtils.isPermissionPermanentlyDenied(this, Manifest.permission.READ_CALENDAR);

        String msg = "To match the list of participants in a meeting to the recorded meeting, allow Vellum access to your calendar.";

        if (showSettings) {
            msg += "Tap Settings > Permissions and turn Calendar on.";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setTitle("Permission Required")
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(showSettings ? "Settings" : "Continue", (dialog, which) -> onCalendarPermissionContinue(showSettings, dialog, which))
                .setNegativeButton("Not now", (dialog, which) -> onCalendarPermissionNotNow(dialog, which));

        // builder.show() creates and shows the dialog in one step. The reference is kept so
        // onResume can dismiss it or show it again.
        calendarPermissionDialog = builder.show();

        calendarPermissionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private void populateParticipants(CalendarEventReader.CalendarEvent calendarEvent, List<UserLookup> users) {
        for (UserLookup user : users) {
            Participant participant = new Participant();

            CalendarEventReader.Attendee attendee = calendarEvent.findAttendee(user.getEmail());

            ExtendedUserDetails userDetails = user.getUser();

            if ((userDetails != null) && !TextUtils.isEmpty(userDetails.getFullName())) {    // a user with same email was found in this org
                participant.setName(userDetails.getFullName());
                participant.setTitle(userDetails.getTitle());
                participant.setAvatarUrl(userDetails.getAvatarUrl());
                participant.setEmail(userDetails.getEmailAddress());
            } else {
                String name = attendee.getName();
                if (TextUtils.isEmpty(name) || attendee.getEmail().equals(name)) {
                    participant.setName("Unknown");
                } else {
                    participant.setName(name);
                }

                participant.setEmail(attendee.getEmail());
            }

            participants.add(participant);
        }
        centerLine.setVisibility(View.VISIBLE);
        scheduledMeetingHeader.setVisibility(View.VISIBLE);
        // The header count uses the whole list, so it includes any entries already in participants
        // before this call.
        scheduledMeetingHeader.setText(getString(R.string.recorder_participants_header, participants.size()));
        participantsRecyclerView.setAdapter(new ParticipantsAdapter(participants));
        participantsRecyclerView.setVisibility(View.VISIBLE);

        // keep the participants in the recorder
        recorder.setAttendees(participants);
    }

    /**
     * This dialog works like the calendar one, except that "Not now" closes the screen, because
     * recording cannot proceed without the microphone.
     */
    private void showRecordPermissionDialog() {
        boolean showSettings = AppUtils.isPermissionPermanentlyDenied(this, Manifest.permission.RECORD_AUDIO);

        String msg = "To record a meeting,\nallow Vellum access to your microphone.";
        if (showSettings) {
            msg += "Tap Settings > Permissions and turn Microphone on.";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setTitle("Permission Required")
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(showSettings ? "Settings" : "Continue", (dialog, which) -> onRecordPermissionContinue(showSettings, dialog, which))
                .setNegativeButton("Not now", (dialog, which) -> onRecordPermissionNotNow(dialog, which));

        recordPermissionDialog = builder.show();

        recordPermissionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private void showUploadDialog() {
        View root = getLayoutInflater().inflate(R.layout.alert_dialog_meeting_recorder_upload_recording, null);
        EditText editText = root.findViewById(R.id.edit_text_upload_recording_name);

        // setCancelable(false) forces a choice between save and delete, so the recorded file is
        // always either queued for upload or removed.
        final AlertDialog uploadDialog = new AlertDialog.Builder(this, R.style.AlertDialogStyle)
                .setTitle(R.string.recorder_upload_dialog_title)
                .setMessage(R.string.recorder_upload_dialog_message)
                .setCancelable(false)
                .setView(root)
                .setPositiveButton(R.string.recorder_upload_dialog_save_button, (dialog, which) -> onUploadSaveClicked(editText, dialog, which))
                .setNegativeButton(R.string.recorder_upload_dialog_delete_button, (dialog, which) -> onUploadDeleteClicked(editText, dialog, which))
                .create();

        uploadDialog.show();

        // getButton returns the button only after show() has created the dialog's views, so the
        // colour change has to come after show().
        Button deleteButton = uploadDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        deleteButton.setTextColor(ResourcesCompat.getColor(getResources(), R.color.gong_gray_60, null));

        uploadDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // If user selected an upcoming meeting, start by showing the meeting's title

        if (selectedMeetingIndex != -1) {
            // A picked event's title is the starting name. Otherwise the default name combines the
            // user's full name with the current time formatted as "MMMM d, ha" in US English, for
            // example "March 5, 3PM".
            editText.setText(scheduledMeetings.get(selectedMeetingIndex).getTitle());
        } else {
            // otherwise show a default name
            ExtendedUserDetails userDetails = AppModel.getInstance().getUser();
            String defaultName = getString(R.string.recorder_upload_dialog_no_calendar_event_default_name,
                    userDetails.getFullName(),
                    new SimpleDateFormat("MMMM d, ha", Locale.US).format(new Date()));
            editText.setText(defaultName);
        }

        // The watcher is attached after the prefill, so Save starts enabled. After that, trimmed
        // text that is empty, such as "   ", disables Save.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString().trim();
                uploadDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!TextUtils.isEmpty(str));
            }
        });
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On focus, the caret moves to the end of the prefilled name so the user can keep
                // typing there.
                if (hasFocus) editText.setSelection(editText.getText().length());
            }
        });
        editText.requestFocus();
        // The keyboard request is posted so it runs once the dialog's view is attached; asking for
        // the keyboard before that can fail to show it.
        editText.post(() -> showKeyboardFor(editText));
    }

    /**
     * Sets the event title on the action bar and the recorder, then looks up all attendee emails
     * in one asynchronous call. On success the results are merged into participants; on failure a
     * toast appears and participants is left unchanged.
     */
    private void loadSelectedMeetingParticipants() {
        CalendarEventReader.CalendarEvent selected = scheduledMeetings.get(selectedMeetingIndex);

        getSupportActionBar().setTitle(selected.getTitle());
        recorder.setTitle(selected.getTitle());

        // Hiding this message also tells updateRecordingUi that the participant list has already
        // been filled.
        unscheduledRecordingMessage.setVisibility(View.GONE);

        List<String> userEmails = new ArrayList<>();
        for (CalendarEventReader.Attendee attendee : selected.getAttendees()) {
            userEmails.add(attendee.getEmail());
        }

        ServerApi.getInstance().lookupUsers(userEmails, new ActivityErrorListener<CachedResult<List<UserLookup>>>(this) {
            @Override
            protected void handleError(VolleyError error, boolean cachedResultDelivered) {
                Toast.makeText(MeetingRecorderActivity.this, R.string.recorder_failed_to_load_participants, Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void onSuccess(CachedResult<List<UserLookup>> result, boolean cached) {
                List<UserLookup> users = result.getValue();
                AppLog.debug("Got " + users.size() + " users from " + selected.getAttendees().size() + " event attendees");

                populateParticipants(selected, users);
            }
        });
    }

    private void updateRecordingUi() {
        if (recorder.isRecording()) {
            // The chronometer's base comes from the recorder's start time, so the elapsed time
            // stays correct after the activity is recreated.
            recordingChronometer.setBase(recorder.getStartElapsed());
            recordingChronometer.start();

            stopRecordingImage.setVisibility(View.VISIBLE);

            List<Participant> recorderParticipants = recorder.getAttendees();

            // If the participants list isn't shown yet (unscheduledRecordingMessage is visible) and the recorder
            // holds participants, fill in the participants list.
            if ((unscheduledRecordingMessage.getVisibility() == View.VISIBLE) && (recorderParticipants != null)) {
                scheduledMeetingHeader.setVisibility(View.VISIBLE);
                scheduledMeetingHeader.setText(getString(R.string.recorder_participants_header, recorderParticipants.size()));
                participantsRecyclerView.setAdapter(new ParticipantsAdapter(recorderParticipants));
                participantsRecyclerView.setVisibility(View.VISIBLE);

                unscheduledRecordingMessage.setVisibility(View.GONE);
            } else {
                // unscheduled recording - show the in-progress message
                unscheduledRecordingMessage.setText(R.string.recorder_unscheduled_recording_in_progress_message);
            }
        } else {
            // Stopping the chronometer freezes the displayed duration at the moment recording
            // stopped.
            recordingChronometer.stop();
            stopRecordingImage.setVisibility(View.GONE);
        }
    }

    /**
     * Builds upload metadata with the current user as organizer and ISO times from the recorder's
     * wall clock. The event's own start and end are added only when an event was picked. Attendees
     * come from the participants field and are left unset when it is empty. The request is handed
     * to WorkManager, and its state is logged.
     */
    private void uploadRecording(String title) {
        File meetingFile = recorder.getOutputFile();

        ExtendedUserDetails userDetails = AppModel.getInstance().getUser();
        RecordingParticipant organizer = new RecordingParticipant(userDetails.getEmailAddress(), userDetails.getFullName(), true, true);

        SimpleDateFormat dateFormat = AppUtils.isoDateFormat;
        String startTimeIso = dateFormat.format(new Date(recorder.getStartWallClock()));
        String endTimeIso = dateFormat.format(new Date(recorder.getStopWallClock()));
        RecordingMetadata metaData = new RecordingMetadata(title, organizer, startTimeIso, endTimeIso);
        if (selectedMeetingIndex != -1) { // true if user selected a Scheduled meeting
            CalendarEventReader.CalendarEvent selectedMeeting = scheduledMeetings.get(selectedMeetingIndex);

            metaData.setEventStartTime(selectedMeeting.getStartTime());
            metaData.setEventEndTime(selectedMeeting.getEndTime());
        }

        if (!participants.isEmpty()) {
            List<RecordingParticipant> attendees = new ArrayList<>(participants.size());
            for (Participant participant : participants) {
                attendees.add(new RecordingParticipant(participant.getEmail(), participant.getName(), true, true));
            }
            metaData.setAttendees(attendees);
        }

        // The observer is bound to this activity's lifecycle, so it only logs states delivered
        // while the activity is alive; the upload itself runs under WorkManager.
        Observer<WorkInfo> observer = new Observer<WorkInfo>() {
            @Override
            public void onChanged(WorkInfo workInfo) {
                if (workInfo != null) {
                    switch (workInfo.getState()) {
                        case SUCCEEDED:
                            AppLog.debug("Successfully uploaded meeting '" + title + "'");
                            AppLog.debug("Got json from server: " + workInfo.getOutputData().getString("DATA_KEY_SERVER_RESPONSE"));
                            break;
                        case FAILED:
                            // Both success and failure read the server's reply from the same
                            // output key, "DATA_KEY_SERVER_RESPONSE".
                            String errorMsg = workInfo.getOutputData().getString("DATA_KEY_SERVER_RESPONSE");
                            AppLog.logException(new RuntimeException("WorkInfo.FAILED: Failed to upload meeting '" + title + "'. response: " + errorMsg));
                            break;
                        default:
                            final String infoString = "Worker status changed to: " + workInfo.getState();
                            AppLog.debug(infoString);
                            break;
                    }
                }
            }
        };

        AppLog.debug("Sending upload to WorkManager: " + meetingFile.toString());
        WorkRequest task = ServerApi.getInstance().uploadMeeting(meetingFile, metaData);
        WorkManager.getInstance(this)
                .getWorkInfoByIdLiveData(task.getId())
                .observe(this, observer);
    }

    /**
     * Checks the microphone first and the calendar second. Clearing a dialog reference once its
     * permission is granted keeps onResume from showing that dialog again.
     */
    private void ensureRecordPermissions() {
        if (AppUtils.isPermissionGranted(this, Manifest.permission.RECORD_AUDIO)) {
            recordPermissionDialog = null;

            if (AppUtils.isPermissionGranted(this, Manifest.permission.READ_CALENDAR)) {
                // we have both permissions!
                calendarPermissionDialog = null;
                loadScheduledMeetings();
                // loadScheduledMeetings() will show the upcoming events dialog
            } else {
                showCalendarPermissionDialog();
            }
        } else {
            showRecordPermissionDialog();
        }
    }

    private void loadScheduledMeetings() {
        scheduledMeetings = CalendarEventReader.getEvents(this);
        AppLog.debug("Got " + scheduledMeetings.size() + " scheduled events from calendar");

        // reset previous participants
        MeetingRecorder.getInstance(this).setAttendees(null);

        // show the dialog
        ScheduledMeetingsDialog.start(this, scheduledMeetings);
    }

    /**
     * On the Settings route the dialog reference is kept so onResume can react on return; on the
     * direct request it is cleared, because the result arrives in onRequestPermissionsResult.
     */
    private void onCalendarPermissionContinue(boolean openSettings, DialogInterface dialog, int which) {
        AnalyticsManager.getInstance().trackEventWithParam(PermissionScreenEvent.CALENDAR_PRE_PERMISSION, PermissionProperty.BUTTON_VALUE, PermissionProperty.CONTINUE);

        if (openSettings) {
            AppUtils.openAppSettings(this);
        } else {
            calendarPermissionDialog = null;

            AnalyticsManager.getInstance().trackEvent(PermissionScreenEvent.READ_CALENDAR_PERMISSION);

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CALENDAR}, PERMISSION_REQUEST_CODE_READ_CALENDAR);
        }
    }

    private void onCalendarPermissionNotNow(DialogInterface dialog, int which) {
        AnalyticsManager.getInstance().trackEventWithParam(PermissionScreenEvent.CALENDAR_PRE_PERMISSION, PermissionProperty.BUTTON_VALUE, PermissionProperty.NOT_NOW);
        // The screen stays open, so an unscheduled recording is still possible.
        calendarPermissionDialog = null;
    }

    /**
     * recordPermissionDialog stays referenced here, so onResume checks it again after the system
     * prompt closes, in addition to onRequestPermissionsResult handling the result.
     */
    private void onRecordPermissionContinue(boolean openSettings, DialogInterface dialog, int which) {
        AnalyticsManager.getInstance().trackEventWithParam(PermissionScreenEvent.RECORD_PRE_PERMISSION, PermissionProperty.BUTTON_VALUE, PermissionProperty.CONTINUE);

        if (openSettings) {
            AppUtils.openAppSettings(this);
        } else {
            AnalyticsManager.getInstance().trackEvent(PermissionScreenEvent.RECORD_AUDIO_PERMISSION);

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, MeetingRecorderActivity.PERMISSION_REQUEST_CODE_RECORD_AUDIO);
        }

    }

    private void onRecordPermissionNotNow(DialogInterface dialog, int which) {
        AnalyticsManager.getInstance().trackEventWithParam(PermissionScreenEvent.RECORD_PRE_PERMISSION, PermissionProperty.BUTTON_VALUE, PermissionProperty.NOT_NOW);

        AppLog.debug("User clicked 'Not now' - exiting meeting recorder activity...");
        finish();
    }

    /**
     * The name is trimmed the same way the Save button's enabled check trims it. The upload is
     * queued before the activity finishes.
     */
    private void onUploadSaveClicked(EditText editText, DialogInterface dialog, int which) {
        String recordingName = editText.getText().toString().trim();
        AppLog.debug("User clicked upload with recording name = " + recordingName);

        uploadRecording(recordingName);

        AnalyticsManager.getInstance().trackEventWithParam(MeetingRecorderEvent.UPLOAD_RECORDING_SAVE_BUTTON,
                MeetingRecorderParam.RECORDING_NAME,
                recordingName);

        finish();
    }

    /**
     * Only the recorded file is deleted; if that fails, the error is logged and the activity still
     * finishes. The typed name is still reported to analytics.
     */
    private void onUploadDeleteClicked(EditText editText, DialogInterface dialog, int which) {
        String recordingName = editText.getText().toString().trim();
        AppLog.debug("User discarded recording");

        boolean deleted = MeetingRecorder.getInstance(this).getOutputFile().delete();
        if (!deleted) {
            AppLog.error("Failed to delete discarded recording file at " + MeetingRecorder.getInstance(this).getOutputFile());
        }

        AnalyticsManager.getInstance().trackEventWithParam(MeetingRecorderEvent.UPLOAD_RECORDING_DELETE_BUTTON,
                MeetingRecorderParam.RECORDING_NAME,
                recordingName);

        finish();
    }
}
