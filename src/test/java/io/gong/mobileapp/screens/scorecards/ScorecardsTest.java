/*
 * Drives the scorecards screen end to end on a simulated device: each test signs in against the
 * test server, opens one call's screen, picks the score action from its menu and waits until the
 * screen's view model reports SHOW_DATA. Helpers walk the view tree by text (find, tap) or by list
 * position (question). Posting needs a set order: answers are set, the post button queues work
 * tagged post_scorecard, network releases that work, and readBack then waits for the reloaded list
 * to hold the matching scorecard.
 */
package io.gong.mobileapp.screens.scorecards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.review.ChatPanelViewModel;
import app.scorecard.AnsweredScorecard;

import io.gong.mobileapp.App;
import io.gong.mobileapp.Device;
import io.gong.mobileapp.R;
import io.gong.mobileapp.screens.call.CallScreenActivity;
import io.gong.mobileapp.screens.call.CallScreens;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Scorecards of a call, opened from the call screen's menu: viewing, answering, editing. */
@RunWith(Device.Runner.class)
public class ScorecardsTest {

    /**
     * Device and test WorkManager are set up before the server and sign-in, so any post queued
     * later can be released through the test driver in network.
     */
    static ScorecardsActivity open(String email, String password) {
        Device.setUp();
        Device.useTestWorkManager();
        App.server();
        App.signIn(email, password);
        CallScreenActivity call = CallScreens.open("id=3101");
        shadowOf(call).clickMenuItem(R.id.call_screen_score_this_call_action);
        // The cast throws ClassCastException if the menu item started any screen other than
        // ScorecardsActivity.
        ScorecardsActivity scorecards = (ScorecardsActivity) App.follow(call);
        // Returning only after SHOW_DATA means the scorecard rows exist before a test searches
        // them.
        App.waitFor(() -> model(scorecards).getViewState().getValue() == ChatPanelViewModel.LoadState.SHOW_DATA);
        return scorecards;
    }

    static List<WorkInfo> posts(Context context) {
        try {
            // get() blocks on the future, and any failure is rethrown as an AssertionError so
            // callers need no throws clause.
            return WorkManager.getInstance(context).getWorkInfosByTag("post_scorecard").get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The device's network for the queued post: its constraint is met. */
    static void network(Context context) {
        App.waitFor(() -> !posts(context).isEmpty());
        // Only the first work item with the tag is released, so a second queued post would stay
        // blocked.
        WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(posts(context).get(0).getId());
    }

    static ChatPanelViewModel model(ScorecardsActivity activity) {
        // The provider is scoped to the activity, so this returns the view model instance the
        // screen already uses, not a fresh one.
        return new ViewModelProvider(activity).get(ChatPanelViewModel.class);
    }

    static View find(ScorecardsActivity activity, String text) {
        // Looks up the text twice: repeatedly inside the wait until it appears, then once more to
        // return that view.
        App.waitFor(() -> App.find(activity.getWindow().getDecorView(), text) != null);
        return App.find(activity.getWindow().getDecorView(), text);
    }

    /** Taps the list row that shows the text. */
    static void tap(ScorecardsActivity activity, String text) {
        View row = find(activity, text);
        // Climbs from the matched text view to the direct child of the RecyclerView, so the click
        // goes to the whole row item. If the text is not inside a RecyclerView, the climb runs
        // past the root and fails on the cast or on null.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        // The condition holds at once, so this only gives App.waitFor one pass after the click.
        App.waitFor(() -> true);
    }

    /** A question row of the scorecard on screen. */
    static View question(ScorecardsActivity activity, int position) {
        RecyclerView questions = activity.findViewById(R.id.questions_rv);
        // A holder for an off-screen position is null until the list binds it, so the list scrolls
        // first and the wait repeats until the holder exists.
        questions.scrollToPosition(position);
        App.waitFor(() -> questions.findViewHolderForAdapterPosition(position) != null);
        return questions.findViewHolderForAdapterPosition(position).itemView;
    }

    static AnsweredScorecard readBack(ScorecardsActivity activity, long answeredBy, long reviewed) {
        // Both conditions are needed after a post: the list reloads, and SHOW_DATA alone could
        // still come with the older list that lacks the new scorecard.
        App.waitFor(() -> model(activity).getViewState().getValue() == ChatPanelViewModel.LoadState.SHOW_DATA
                && model(activity).getScorecards().getValue().stream().anyMatch(s -> s.getAnsweredBy() == answeredBy && s.getUserBeingReviewed() == reviewed));
        // findFirst().get() throws if no match is found, which the preceding wait rules out unless
        // the list changes in between.
        return model(activity).getScorecards().getValue().stream()
                .filter(s -> s.getAnsweredBy() == answeredBy && s.getUserBeingReviewed() == reviewed).findFirst().get();
    }

    @Test
    public void answeredScorecardIsShownWithItsAnswers() {
        ScorecardsActivity scorecards = open("dana@acme.example", "dana-pass-1");
        // The expected texts are the test server's data: an answered scorecard by another user,
        // its 4/5 score and its template title.
        assertNotNull(find(scorecards, "By Maria Costa"));
        assertNotNull(find(scorecards, "4/5"));
        tap(scorecards, "Discovery call");
        assertNotNull(find(scorecards, "Maria Costa"));
        // Every question but the overall one, whose answer the header shows.
        assertNotNull(find(scorecards, "What went well?"));
        assertNotNull(find(scorecards, "Identified the customer's pain"));
        // App.find is called directly here because find would wait for a text that should never
        // appear.
        assertNull(App.find(scorecards.getWindow().getDecorView(), "Overall performance"));
    }

    /** Opens Dana's blank "Discovery call" scorecard for Lee, from the speakers list. */
    static ScorecardsActivity blankScorecardForLee() {
        ScorecardsActivity scorecards = open("dana@acme.example", "dana-pass-1");
        ((Toolbar) scorecards.findViewById(R.id.scorecards_toolbar)).getMenu().performIdentifierAction(R.id.score_action, 0);
        // The person row is tapped before the template row; the template row appears only after
        // the first tap, and tap waits for it through find.
        tap(scorecards, "Lee Park");
        tap(scorecards, "Discovery call");
        return scorecards;
    }

    @Test
    public void answersArePostedAndReadBack() {
        ScorecardsActivity scorecards = blankScorecardForLee();
        // Tapping yes is read back below as a score of 1; na on the next question is read back as
        // getNa TRUE.
        question(scorecards, 0).findViewById(R.id.yes).performClick();
        question(scorecards, 1).findViewById(R.id.na).performClick();
        EditText wentWell = question(scorecards, 2).findViewById(R.id.open_answer);
        // Focus is given before setText and taken away after, as a user's edit would do it.
        wentWell.requestFocus();
        wentWell.setText("Clear demo of the fleet dashboard");
        wentWell.clearFocus();
        question(scorecards, 3).findViewById(R.id.rate_5).performClick();
        // Who may see it: "Only me", picked in the visibility sheet.
        question(scorecards, 4).findViewById(R.id.visibility_tv).performClick();
        // The visibility sheet is a dialog outside the activity's views, so it is reached through
        // ShadowDialog.
        App.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.items_lv);
        // The third choice, index 2, is passed as the view's position and id; the next assertion
        // checks that it is the private option.
        choices.performItemClick(choices.getChildAt(2), 2, 2);
        App.waitFor(() -> true);
        assertEquals(scorecards.getString(R.string.private_str), ((TextView) question(scorecards, 4).findViewById(R.id.visibility_tv)).getText().toString());
        // The post button sits on the same row, index 4, as the visibility choice.
        question(scorecards, 4).findViewById(R.id.post_btn).performClick();
        // Without releasing the queued work the post never reaches the server, and readBack would
        // keep waiting.
        network(scorecards);

        // The two IDs are matched against getAnsweredBy and getUserBeingReviewed of each loaded
        // scorecard.
        AnsweredScorecard posted = readBack(scorecards, 7001, 7002);
        assertEquals(Integer.valueOf(1), posted.getAnswers().get(0).getScore());
        assertEquals(Boolean.TRUE, posted.getAnswers().get(1).getNa());
        assertEquals("Clear demo of the fleet dashboard", posted.getAnswers().get(2).getAnswerText());
        assertEquals(Integer.valueOf(5), posted.getAnswers().get(3).getScore());
        assertEquals(AnsweredScorecard.VisibilityType.PRIVATE, posted.getVisibilityType());
        assertNotNull(find(scorecards, scorecards.getString(R.string.your_scoring)));
    }

    @Test
    public void ownAnswersAreEdited() {
        ScorecardsActivity scorecards = open("maria@acme.example", "maria-pass-3");
        tap(scorecards, "Discovery call");
        ((Toolbar) scorecards.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.edit_action, 0);
        question(scorecards, 3).findViewById(R.id.rate_2).performClick();
        question(scorecards, 4).findViewById(R.id.post_btn).performClick();
        network(scorecards);
        // Waits on the score itself, because the first read-back can still return the earlier
        // answer before the edit arrives.
        App.waitFor(() -> readBack(scorecards, 7003, 7001).getAnswers().get(3).getScore() == 2);
        // The answered scorecard keeps ID 701, so the edit is expected to update the existing
        // record rather than add another.
        assertEquals(Long.valueOf(701), readBack(scorecards, 7003, 7001).getAnsweredScorecardId());
    }

    @Test
    public void overallQuestionCannotBeSkipped() {
        ScorecardsActivity scorecards = blankScorecardForLee();
        question(scorecards, 1).findViewById(R.id.yes).performClick();
        question(scorecards, 4).findViewById(R.id.post_btn).performClick();
        // Read right after the click with no wait: the dialog is expected to be showing already.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(App.find(dialog.getWindow().getDecorView(), scorecards.getString(R.string.scorecard_answer_overall_question)));
        // network is never called here, so an empty list shows that the post button queued
        // nothing.
        assertTrue(posts(scorecards).isEmpty());
    }

    @Test
    public void scorecardsAreShownAgainWhenRestoredAfterProcessDeath() {
        Intent intent = open("dana@acme.example", "dana-pass-1").getIntent();
        // A second activity is built from the same intent so that its state, not the first
        // screen's, is saved and destroyed.
        ActivityController<ScorecardsActivity> before = Robolectric.buildActivity(ScorecardsActivity.class, intent).setup();
        Bundle saved = new Bundle();
        before.saveInstanceState(saved).pause().stop().destroy();
        // A new activity with its own ViewModelStore, as after the process was killed.
        ScorecardsActivity restored = Robolectric.buildActivity(ScorecardsActivity.class, intent).setup(saved).get();
        App.waitFor(() -> model(restored).getViewState().getValue() == ChatPanelViewModel.LoadState.SHOW_DATA);
        assertNotNull(find(restored, "By Maria Costa"));
    }
}
