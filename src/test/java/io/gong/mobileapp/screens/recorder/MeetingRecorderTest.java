/*
 * Drives the meeting recorder from a signed-in app. setUp registers a SQLite-backed calendar
 * provider under the calendar authority, a test WorkManager and a server, then signs in. Tests
 * open the recorder from the calls toolbar, answer the permission and scheduled-meeting dialogs,
 * and toggle recording with the record button. They write bytes into the recorder's output file
 * and confirm the upload dialog. The upload is a WorkManager job tagged meeting_recording; once
 * the test marks its constraints met, the server's meeting-upload records show the name, an
 * attendee and the byte count.
 */
package io.gong.mobileapp.screens.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import io.gong.mobileapp.App;
import io.gong.mobileapp.Device;
import io.gong.mobileapp.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Recording a meeting from the signed-in app, matching it to a calendar meeting and uploading it. */
@RunWith(Device.Runner.class)
public class MeetingRecorderTest {
    private StubServer server;
    private Context context;

    /** The device's calendar: instances and attendees in SQLite, queried as the calendar provider is. */
    public static class DeviceCalendar extends ContentProvider {
        /**
         * The database is in memory, because create(null) gives no file, and it is built anew
         * whenever the provider is created, so each test sees the same single meeting.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE instances (event_id TEXT, title TEXT, description TEXT, ownerAccount TEXT, begin INTEGER, "
                    + "end INTEGER, visible INTEGER, allDay INTEGER, eventStatus INTEGER)");
            db.execSQL("CREATE TABLE attendees (event_id TEXT, attendeeEmail TEXT, attendeeName TEXT)");
            // The meeting began 600,000 ms (ten minutes) ago and ends 1,800,000 ms (thirty
            // minutes) from now, so its span covers the moment the test runs.
            long now = System.currentTimeMillis();
            db.execSQL("INSERT INTO instances VALUES ('1', 'Globex pricing call', '', 'Dana@acme.example', ?, ?, 1, 0, 1)",
                    new Object[]{now - 600_000, now + 1_800_000});
            // These three attendees are why the recorder later lists three participants.
            db.execSQL("INSERT INTO attendees VALUES ('1', 'dana@acme.example', 'Dana Reyes'), ('1', 'lee@acme.example', 'Lee'), "
                    + "('1', 'pat@globex.example', 'Pat Jones')");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The first path segment names the table, instances or attendees. Later segments, such
            // as the time range an instances URI carries, are ignored, so only the selection
            // filters rows, and grouping is never applied.
            return db.query(uri.getPathSegments().get(0), projection, selection, args, null, null, sortOrder);
        }

        /**
         * The provider is read-only: writes return null or zero and change nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() {
        Device.setUp();
        context = RuntimeEnvironment.getApplication();
        // The provider is registered under the calendar authority, so calendar queries made by the
        // app reach this database.
        Robolectric.setupContentProvider(DeviceCalendar.class, "com.android.calendar");
        // WorkManager is swapped for the test one before the app starts, so the upload job can
        // later be driven through its test driver.
        Device.useTestWorkManager();
        server = App.server();
        App.signIn("dana@acme.example", "dana-pass-1");
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The calls tab's menu opens the recorder (Dana's session carries its flag); returns it as created. */
    private MeetingRecorderActivity openRecorder() {
        return openRecorderController().get();
    }

    private ActivityController<MeetingRecorderActivity> openRecorderController() {
        // App.start lands on the main screen, whose calls toolbar must show the recorder item for
        // this session.
        Menu menu = ((Toolbar) App.start(null).findViewById(R.id.calls_toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.calls_meeting_recorder_action).isVisible());
        menu.performIdentifierAction(R.id.calls_meeting_recorder_action, 0);
        // The started intent is taken from the application's queue and built into a live recorder
        // activity by hand.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(MeetingRecorderActivity.class, intent).setup();
    }

    private static void tap(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper after the click lets the dialog's handler and anything it posts
        // run before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tapRecord(Activity recorder) {
        recorder.findViewById(R.id.recording_fab).performClick();
        // The button takes taps again two seconds later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void meetingIsRecordedMatchedToTheScheduledMeetingAndUploaded() throws Exception {
        // With both permissions granted no permission dialog appears, and the recorder goes
        // straight to the scheduled-meetings picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CALENDAR);
        MeetingRecorderActivity recorder = openRecorder();

        // The scheduled-meetings dialog lists the calendar's meeting; picking it returns its index.
        Intent pick = shadowOf(recorder).getNextStartedActivityForResult().intent;
        // The picker is built from the captured intent, and its result is later passed back with
        // receiveResult.
        ScheduledMeetingsDialog dialog = Robolectric.buildActivity(ScheduledMeetingsDialog.class, pick).setup().get();
        RecyclerView meetings = dialog.findViewById(R.id.recycler_view_upcoming_meetings);
        assertEquals("Globex pricing call", ((TextView) meetings.getChildAt(0).findViewById(R.id.text_view_meeting_title)).getText().toString());
        meetings.getChildAt(0).findViewById(R.id.button_record_upcoming_meeting).performClick();
        shadowOf(recorder).receiveResult(pick, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());

        // Attendees are looked up on the server and listed.
        RecyclerView participants = recorder.findViewById(R.id.recycler_view_scheduled_meeting_participants);
        // The count of 3 matches the three attendees inserted in the calendar.
        App.waitFor(() -> participants.getAdapter() != null && participants.getAdapter().getItemCount() == 3);
        assertEquals(recorder.getString(R.string.recorder_participants_header, 3),
                ((TextView) recorder.findViewById(R.id.text_view_scheduled_meeting_header)).getText().toString());

        // The first tap starts recording and the second stops it. The 4,096 bytes written in
        // between are what the upload reports as "bytes":4096.
        tapRecord(recorder);
        // The device's microphone and encoder write the recording.
        File recording = MeetingRecorder.getInstance(context).getOutputFile();
        Files.write(recording.toPath(), new byte[4096]);
        tapRecord(recorder);

        // Stopping opens the upload dialog with the name field prefilled with the picked meeting's
        // title.
        AlertDialog upload = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Globex pricing call", ((TextView) upload.findViewById(R.id.edit_text_upload_recording_name)).getText().toString());
        tap(upload, DialogInterface.BUTTON_POSITIVE);
        // Confirming the upload finishes the recorder and schedules the work; nothing is sent
        // until the constraints below are met.
        assertTrue(recorder.isFinishing());

        WorkInfo work = WorkManager.getInstance(context).getWorkInfosByTag("meeting_recording").get().get(0);
        // Marking the job's constraints met lets the worker run, and the test then waits for the
        // server to record the upload.
        WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(work.getId());
        App.waitFor(() -> !server.records("meeting-upload").isEmpty());
        String uploaded = server.records("meeting-upload").get(0);
        assertTrue(uploaded, uploaded.contains("Globex pricing call") && uploaded.contains("pat@globex.example")
                && uploaded.contains("\"bytes\":4096"));
    }

    @Test
    public void meetingPickedBeforeARotationIsUploadedWithItsNameAndAttendees() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CALENDAR);
        ActivityController<MeetingRecorderActivity> controller = openRecorderController();
        MeetingRecorderActivity recorder = controller.get();
        Intent pick = shadowOf(recorder).getNextStartedActivityForResult().intent;
        ScheduledMeetingsDialog dialog = Robolectric.buildActivity(ScheduledMeetingsDialog.class, pick).setup().get();
        ((RecyclerView) dialog.findViewById(R.id.recycler_view_upcoming_meetings)).getChildAt(0)
                .findViewById(R.id.button_record_upcoming_meeting).performClick();
        shadowOf(recorder).receiveResult(pick, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        RecyclerView participants = recorder.findViewById(R.id.recycler_view_scheduled_meeting_participants);
        App.waitFor(() -> participants.getAdapter() != null && participants.getAdapter().getItemCount() == 3);
        tapRecord(recorder);

        // Recreating the activity mid-recording checks that the picked meeting's name and
        // attendees survive into the new instance.
        controller.recreate();
        MeetingRecorderActivity again = controller.get();
        // The recorder singleton outlives the activity, so the output file is still the one being
        // recorded.
        Files.write(MeetingRecorder.getInstance(context).getOutputFile().toPath(), new byte[4096]);
        tapRecord(again);

        AlertDialog upload = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Globex pricing call", ((TextView) upload.findViewById(R.id.edit_text_upload_recording_name)).getText().toString());
        tap(upload, DialogInterface.BUTTON_POSITIVE);
        WorkInfo work = WorkManager.getInstance(context).getWorkInfosByTag("meeting_recording").get().get(0);
        WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(work.getId());
        App.waitFor(() -> !server.records("meeting-upload").isEmpty());
        String uploaded = server.records("meeting-upload").get(0);
        assertTrue(uploaded, uploaded.contains("Globex pricing call") && uploaded.contains("pat@globex.example"));
    }

    @Test
    public void deniedMicrophoneLeavesTheRecorder() {
        MeetingRecorderActivity recorder = openRecorder();

        // Without the microphone permission the first dialog asks for it. Its negative button
        // finishes the recorder and leaves nothing recording.
        tap((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);

        assertTrue(recorder.isFinishing());
        assertFalse(MeetingRecorder.getInstance(context).isRecording());
    }

    @Test
    public void firstUseAsksTheSystemForTheMicrophone() {
        MeetingRecorderActivity recorder = openRecorder();
        tap((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // The positive button asks the system for RECORD_AUDIO alone, not for calendar access.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadowOf(recorder).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void recordingShowsANoticeAndIsReleasedWhenTheAppIsRemoved() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MeetingRecorderActivity recorder = openRecorder();
        // No calendar access: "Not now" records without a scheduled meeting.
        tap((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        tapRecord(recorder);

        // The started intents are compared with filterEquals after dropping the action, so only
        // the target service class matters for the match.
        Intent show = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
                .filter(started -> new Intent(context, MeetingRecorderService.class).filterEquals(new Intent(started).setAction(null)))
                .findFirst().get();
        // The service is built and started by hand from that intent, so its foreground
        // notification can be read.
        MeetingRecorderService service = Robolectric.buildService(MeetingRecorderService.class, show).create().startCommand(0, 1).get();
        Notification notice = shadowOf(service).getLastForegroundNotification();
        assertEquals(MeetingRecorderActivity.class.getName(),
                shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());

        File recording = MeetingRecorder.getInstance(context).getOutputFile();
        Files.write(recording.toPath(), new byte[1024]);
        // Removing the app's task stops the recording and deletes the partial output file, which
        // both assertions check.
        service.onTaskRemoved(new Intent());
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(MeetingRecorder.getInstance(context).isRecording());
        assertFalse(recording.exists());
    }
}
