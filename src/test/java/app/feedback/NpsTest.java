/*
 * Checks when the NPS survey appears, and what it does when it is answered or dismissed. start()
 * signs in, moves the stored next survey date one day into the past and may play a call. It then
 * launches the app and looks for the sheet among the calls fragment's child fragments. The tests
 * answer through the sheet's dialog and check three things: the date kept in PreferencesCache, the
 * restored activity, and the request records the stub server keeps once the test WorkManager
 * driver releases the queued work.
 */
package app.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.util.PreferencesCache;

import io.gong.mobileapp.App;
import io.gong.mobileapp.Device;
import io.gong.mobileapp.R;
import io.gong.mobileapp.screens.call.CallScreens;

import java.util.Date;
import java.util.Optional;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** The NPS survey, shown on the calls tab when NpsScheduler's schedule says it is due. */
@RunWith(Device.Runner.class)
public class NpsTest {
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86400000.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private static StubServer server;

    /** Starts signed in once the scheduled date has passed; listened: a call was listened to. */
    private static Optional<NpsFeedbackSheet> start(boolean listened) {
        server = App.server();
        Device.setUp();
        // The test WorkManager is installed before the app starts, so work queued by a submit
        // lands where its driver can release it.
        Device.useTestWorkManager();
        App.signIn("dana@acme.example", "dana-pass-1");
        // Puts the next survey date one day before now, so that date has already passed when the
        // app starts.
        PreferencesCache.getInstance().setNpsNextDate(new Date(System.currentTimeMillis() - DAY));
        if (listened) {
            // Only the listened case opens a call screen and presses play before the app starts.
            CallScreens.click(CallScreens.open("id=3101"), R.id.image_view_player_play_pause);
        }
        FragmentActivity main = (FragmentActivity) App.start(null);
        Fragment calls = main.getSupportFragmentManager().findFragmentByTag("f0");
        // The result is empty when no NpsFeedbackSheet is among the calls fragment's children.
        return calls.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof NpsFeedbackSheet).map(f -> (NpsFeedbackSheet) f).findFirst();
    }

    @Test
    public void dueSurveyPostsTheScoreAndComment() throws Exception {
        // get() throws NoSuchElementException if no sheet was shown.
        NpsFeedbackSheet sheet = start(true).get();
        Dialog dialog = sheet.getDialog();
        // Picking score 9 moves the dialog to its submit step, so the submit button is polled for.
        dialog.findViewById(R.id.nps_feedback_score_9).performClick();
        App.waitFor(() -> dialog.findViewById(R.id.nps_feedback_submit_btn) != null);
        // The submit title is formatted with the chosen score.
        assertEquals(sheet.getString(R.string.feedback_nps_submit_title, 9),
                ((TextView) dialog.findViewById(R.id.nps_feedback_submit_title)).getText().toString());
        ((EditText) dialog.findViewById(R.id.feedback_nps_comment_edit)).setText("Fast search");
        dialog.findViewById(R.id.nps_feedback_submit_btn).performClick();
        App.waitFor(() -> !sheet.isAdded());
        Context context = RuntimeEnvironment.getApplication();
        // The submit queues work tagged feedback_nps. Each item's constraints are marked met so it
        // runs, and get() blocks on WorkManager's future.
        for (WorkInfo queued : WorkManager.getInstance(context).getWorkInfosByTag("feedback_nps").get()) {
            WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(queued.getId());
        }
        App.waitFor(() -> !server.records("nps").isEmpty());
        // The first nps record must carry both the score and the typed comment.
        assertTrue(server.records("nps").get(0).contains("\"score\":9"));
        assertTrue(server.records("nps").get(0).contains("Fast search"));
    }

    @Test
    public void sheetOnItsSubmitStepIsRestoredAfterProcessDeath() {
        FragmentActivity main = start(true).get().requireActivity();
        // A second main activity is built from the same intent, and the sheet is shown on it
        // directly.
        ActivityController<? extends FragmentActivity> before = Robolectric.buildActivity(main.getClass(), main.getIntent()).setup();
        NpsFeedbackSheet.show(before.get().getSupportFragmentManager());
        App.waitFor(() -> sheet(before.get()) != null && sheet(before.get()).getDialog() != null);
        Dialog dialog = sheet(before.get()).getDialog();
        dialog.findViewById(R.id.nps_feedback_score_9).performClick();
        App.waitFor(() -> dialog.findViewById(R.id.nps_feedback_submit_btn) != null);
        Bundle saved = new Bundle();
        // The state is saved before pause, stop and destroy, so the bundle holds the fragment's
        // state for the rebuild.
        before.saveInstanceState(saved).pause().stop().destroy();

        FragmentActivity restored = Robolectric.buildActivity(main.getClass(), main.getIntent()).setup(saved).get();
        // The rebuilt activity must hold a sheet whose dialog has the score 9 view.
        App.waitFor(() -> sheet(restored) != null && sheet(restored).getDialog().findViewById(R.id.nps_feedback_score_9) != null);
    }

    /**
     * Returns the first NpsFeedbackSheet in the activity's fragment manager, or null.
     */
    private static NpsFeedbackSheet sheet(FragmentActivity activity) {
        return (NpsFeedbackSheet) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof NpsFeedbackSheet).findFirst().orElse(null);
    }

    @Test
    public void notNowAsksAgainInAWeek() {
        NpsFeedbackSheet sheet = start(true).get();
        sheet.getDialog().findViewById(R.id.feedback_nps_not_now_btn).performClick();
        App.waitFor(() -> !sheet.isAdded());
        // Adding half a day before the integer division rounds to the nearest day. With a date a
        // few ms under 7 days ahead, (7·DAY − 5 + DAY/2) / DAY gives 7; plain division would give
        // 6.
        long days = (PreferencesCache.getInstance().getNpsNextDate().getTime() - System.currentTimeMillis() + DAY / 2) / DAY;
        assertEquals(7, days);
    }

    @Test
    public void noSurveyBeforeACallIsListenedTo() {
        // Without a listened call, no sheet is shown even though the date has passed.
        assertFalse(start(false).isPresent());
    }
}
