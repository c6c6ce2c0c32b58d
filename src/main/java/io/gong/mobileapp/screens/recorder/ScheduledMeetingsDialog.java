/*
 * Shows a list of meeting titles in a dialog-styled activity and returns the index of the one the
 * user picks. start copies each event's title into a string array extra and launches the activity
 * for a result with request code 1000. onCreate reads the array back and, if it is non-empty,
 * shows it through UpcomingMeetingsAdapter. Picking a row returns RESULT_OK with
 * SELECTED_MEETING_INDEX_EXTRA set to the index in the list given to start, so the caller must
 * keep that list to map the index back. Skip or close only finishes, so the caller gets
 * RESULT_CANCELED with no data.
 */
package io.gong.mobileapp.screens.recorder;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AppLog;
import app.util.AppUtils;

import io.gong.mobileapp.R;
import io.gong.mobileapp.screens.recorder.CalendarEventReader.CalendarEvent;

import java.util.List;

public class ScheduledMeetingsDialog extends AppCompatActivity {

    private Button skipButton;
    private RecyclerView meetingsList;
    /**
     * Extra keys are prefixed with the class name so they cannot collide with other extras on the
     * intent.
     */
    private static final String EXTRA_PREFIX = ScheduledMeetingsDialog.class.getName() + ".";
    private static final String MEETING_TITLES_EXTRA = EXTRA_PREFIX + "EXTRA_MEETING_TITLES";
    public static final String SELECTED_MEETING_INDEX_EXTRA = EXTRA_PREFIX + "EXTRA_SELECTED_UPCOMING_MEETING_INDEX";
    private TextView titleView;

    /**
     * Returns null when the intent is null or the extra is missing.
     */
    private String[] getMeetingTitles() {
        if (this.getIntent() != null) {
            return this.getIntent().getStringArrayExtra(MEETING_TITLES_EXTRA);
        } else {
            AppLog.error("Got null intent!");
            return null;
        }
    }

    /**
     * Only titles cross the activity boundary. Their order matches the events list, so a returned
     * index refers to the same position in that list.
     */
    public static void start(Activity activity, List<CalendarEvent> events) {
        Intent intent = new Intent(activity, ScheduledMeetingsDialog.class);
        final String[] titles = new String[events.size()];
        for (int i = 0; i < titles.length; i++) {
            CalendarEvent e = events.get(i);
            titles[i] = e.getTitle();
        }
        intent.putExtra(MEETING_TITLES_EXTRA, titles);
        activity.startActivityForResult(intent, 1000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_meeting_recorder_scheduled_meetings);
        // Touching outside does not dismiss the dialog; only skip or a selection closes it.
        this.setFinishOnTouchOutside(false);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final String[] meetingTitles = this.getMeetingTitles();
        this.titleView =  this.<TextView>findViewById(R.id.text_view_upcoming_meetings_title);
        this.skipButton = this.<Button>findViewById(R.id.button_skip_upcoming_meetings);
        this.skipButton.setOnClickListener(v -> {
            onSkipClicked(v);
        });
        // When titles are missing or empty, the dialog shows the no-meetings text, relabels skip
        // as close and leaves the list without an adapter.
        if (meetingTitles != null && meetingTitles.length > 0) {
            titleView.setText(R.string.recorder_upcoming_meeting_dialog_recorder);
            this.meetingsList = findViewById(R.id.recycler_view_upcoming_meetings);
            this.meetingsList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            this.meetingsList.setAdapter(new UpcomingMeetingsAdapter(meetingTitles, new UpcomingMeetingsAdapter.OnMeetingClickListener() {
                @Override
                public void onMeetingSelected(int index) {
                    final Intent intent = new Intent();
                    intent.putExtra(SELECTED_MEETING_INDEX_EXTRA, index);
                    setResult(Activity.RESULT_OK, intent);
                    finish();

                }
            }));
        } else {
            titleView.setText(R.string.recorder_dialog_no_upcoming_meetings);
            skipButton.setText(R.string.close);
        }
        // The width is applied after the content view is set.
        AppUtils.setDialogWidth(this);
    }

    private void onSkipClicked(View v) {
        this.finish();
    }
}
