/*
 * Checks where each item of the call screen's menu leads, using select, which clicks an item, lets
 * pending work run and returns the next activity the app started. The chat item opens a bottom
 * sheet that is found by its fragment tag, and its rows seek and play the call. The listen-later
 * item queues background work, which is checked through WorkManager by tag. The second test saves
 * the screen's state with the sheet open, destroys the screen and rebuilds it from the saved
 * bundle to check that the sheet comes back with its content.
 */
package io.gong.mobileapp.screens.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import io.gong.mobileapp.App;
import io.gong.mobileapp.Device;
import io.gong.mobileapp.R;
import io.gong.mobileapp.screens.ShareActivity;
import io.gong.mobileapp.screens.scorecards.ScorecardsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


/** The call screen's menu: the screens and links it opens, the chat sheet, listen later. */
@RunWith(Device.Runner.class)
public class CallMenuTest {
    @Rule
    public final App.SignedIn session = new App.SignedIn();


    /**
     * The chat and listen-later items are selected only for their effects, so the intent returned
     * for them is ignored.
     */
    private Intent select(CallScreenActivity screen, int item) {
        shadowOf(screen).clickMenuItem(item);
        App.waitFor(() -> true);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void menuItemsOpenTheirScreensChatAndListenLater() throws Exception {
        CallScreenActivity screen = CallScreens.open("id=3101");
        // The feedback and share items open the same share screen; which mode it shows is not
        // checked here.
        assertEquals(ShareActivity.class.getName(), select(screen, R.id.call_screen_request_feedback_action).getComponent().getClassName());
        assertEquals(ShareActivity.class.getName(), select(screen, R.id.call_screen_share_call_action).getComponent().getClassName());
        assertEquals(ScorecardsActivity.class.getName(), select(screen, R.id.call_screen_score_this_call_action).getComponent().getClassName());
        Intent transcript = select(screen, R.id.call_screen_read_transcript_action);
        assertEquals(Intent.ACTION_VIEW, transcript.getAction());
        // The transcript opens as a view link whose data ends with the call's id query.
        assertTrue(transcript.getDataString().endsWith("call-id=3101"));

        // The chat sheet lists the call's three messages; a row seeks to its message (Lee, 3:35) and plays.
        select(screen, R.id.call_screen_read_zoom_chat);
        Fragment sheet = screen.getSupportFragmentManager().findFragmentByTag("ZoomChatModalBottomSheet");
        assertEquals("Chat (3)", ((TextView) sheet.getView().findViewById(R.id.zoom_chat_title)).getText().toString());
        RecyclerView rows = sheet.getView().findViewById(R.id.zoom_chat_view);
        App.waitFor(() -> rows.getChildCount() == 3);
        rows.getChildAt(1).performClick();
        // Positions are in milliseconds, so 215_000 is 3:35.
        assertEquals(215_000, screen.getPlayerController().getPosition());
        assertTrue(screen.getPlayerController().isPlaying());

        // Listen later: PUT v1/call/listen-later-status through the queued writes.
        select(screen, R.id.call_screen_listen_later_action);
        // state returns null until the work is enqueued, so the wait keeps polling while the write
        // is still being queued, and it ends only on SUCCEEDED.
        App.waitFor(() -> state("listen_later") == WorkInfo.State.SUCCEEDED);
    }

    @Test
    public void chatSheetRestoredAfterProcessDeathListsTheMessages() {
        // Builds a new controller from the intent of a screen that CallScreens.open started, so
        // the test owns the lifecycle it saves and destroys.
        ActivityController<CallScreenActivity> before = Robolectric.buildActivity(CallScreenActivity.class, CallScreens.open("id=3101").getIntent()).setup();
        // Waits for the comments to load before opening the sheet, so the sheet has its messages
        // when it opens.
        App.waitFor(() -> before.get().getViewModel().getComments().getValue() != null);
        select(before.get(), R.id.call_screen_read_zoom_chat);
        Bundle saved = new Bundle();
        // saveInstanceState comes before destroy, so the bundle holds the fragment manager's
        // state, including the open sheet.
        before.saveInstanceState(saved).pause().stop().destroy();

        // setup(saved) restores the activity from the bundle and recreates the sheet under its
        // tag, possibly before its view exists, hence the wait on getView below.
        CallScreenActivity screen = Robolectric.buildActivity(CallScreenActivity.class, before.get().getIntent()).setup(saved).get();
        Fragment sheet = screen.getSupportFragmentManager().findFragmentByTag("ZoomChatModalBottomSheet");
        App.waitFor(() -> sheet.getView() != null);
        assertEquals("Chat (3)", ((TextView) sheet.getView().findViewById(R.id.zoom_chat_title)).getText().toString());
    }

    /** The state of the first work with this tag, or null while none is enqueued yet. */
    private static WorkInfo.State state(String tag) {
        try {
            // Blocks on the future that getWorkInfosByTag returns; only the first work's state is
            // read even if several share the tag.
            return WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosByTag(tag).get().stream()
                    .map(WorkInfo::getState).findFirst().orElse(null);
        } catch (Exception e) {
            // Checked exceptions from get are rethrown unchecked, so the lambda passed to waitFor
            // can call state without a throws clause.
            throw new AssertionError(e);
        }
    }
}
