/*
 * Tests the comments tab of a call and provides helpers the other comment tests import statically.
 * openComments signs in, opens a call from the main list and switches the pager to the comments
 * page. A send shows its row at once, but the server write waits as WorkManager work under a tag
 * until network() marks its constraints met. readBack then waits for the view model to publish a
 * new comments value, which lets tests check what the server holds. row scrolls to a position and
 * waits until that row is bound.
 */
package io.gong.mobileapp.screens.call.comments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.reaction.MentionUser;

import io.gong.mobileapp.App;
import io.gong.mobileapp.Device;
import io.gong.mobileapp.R;
import io.gong.mobileapp.screens.call.CallScreenActivity;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import zalreto.CallComment;
import zalreto.CommentsAndChatMessages;

/** The comments tab of a call opened from the calls tab, against the server stand-in. */
@RunWith(Device.Runner.class)
public class CommentsTest {

    /** Signs in as Dana, opens "Globex discovery" from the calls tab and shows its comments. */
    static CallScreenActivity openComments() {
        // Device and test WorkManager are set up before the app starts, so the writes the screen
        // queues land in the test WorkManager.
        Device.setUp();
        Device.useTestWorkManager();
        App.server();
        App.signIn("dana@acme.example", "dana-pass-1");
        Activity main = App.start(null);
        View row = App.find(main.getWindow().getDecorView(), "Globex discovery: fleet rollout");
        // Climbs from the matched text view to the list's direct child, so the click lands on the
        // row item itself rather than on a view inside it.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        CallScreenActivity call = (CallScreenActivity) App.follow(main);
        ((ViewPager) call.findViewById(R.id.call_screen_activity_view_pager)).setCurrentItem(1);
        // Waiting until the adapter exists and has rows lets every test count or bind rows
        // straight away.
        App.waitFor(() -> list(call).getAdapter() != null && list(call).getAdapter().getItemCount() > 0);
        return call;
    }

    static RecyclerView list(Activity call) {
        return call.findViewById(R.id.rvComments);
    }

    /** Reads the comments again from the server, as the list shows them. */
    static List<CallComment> readBack(CallScreenActivity call) {
        CommentsAndChatMessages before = call.getViewModel().getComments().getValue();
        // The check is by reference, so this returns after any newly published value, even one
        // equal in content to the last.
        App.waitFor(() -> call.getViewModel().getComments().getValue() != before);
        return call.getViewModel().getComments().getValue().getComments();
    }

    /** The device's network for the queued writes with this tag: their constraint is met. */
    static void network(Context context, String tag) {
        // Waits until at least one work item with the tag is queued; otherwise the loop below
        // would release nothing.
        App.waitFor(() -> !works(context, tag).isEmpty());
        for (WorkInfo work : works(context, tag)) {
            // Marking every constraint met lets each queued write with this tag run now.
            WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(work.getId());
        }
    }

    static List<WorkInfo> works(Context context, String tag) {
        try {
            // get() blocks on the future and throws checked exceptions, so any failure is rethrown
            // as an AssertionError that fails the test.
            return WorkManager.getInstance(context).getWorkInfosByTag(tag).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static List<String> texts(List<CallComment> comments) {
        return comments.stream().map(CallComment::getText).collect(Collectors.toList());
    }

    static void send(CallScreenActivity call, String text) {
        ((TextView) call.findViewById(R.id.edit_text_comment_bar_input)).setText(text);
        call.findViewById(R.id.comment_bar_send_button_image_view).performClick();
    }

    /** The row at a position, laid out and bound. */
    static View row(CallScreenActivity call, int position) {
        RecyclerView list = list(call);
        // Scrolling makes the list create the row, but layout happens later, hence the wait for a
        // view holder.
        list.scrollToPosition(position);
        App.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String body(CallScreenActivity call, int position) {
        return ((TextView) row(call, position).findViewById(R.id.comment_body_text)).getText().toString();
    }

    static CallComment byId(List<CallComment> comments, String id) {
        return comments.stream().filter(c -> c.getId().equals(id)).findFirst().orElse(null);
    }

    @Test
    public void listShowsCommentsWithTheirRepliesInOrder() {
        CallScreenActivity call = openComments();
        // Two rows: one top-level comment and its reply.
        assertEquals(2, list(call).getAdapter().getItemCount());
        assertEquals("06:20 Maria Costa", ((TextView) row(call, 0).findViewById(R.id.comment_label_text)).getText().toString());
        assertEquals("Great handling of the pricing question Dana Reyes #discovery", body(call, 0));
        // The reply follows its comment, in the reply row layout, under its author's name.
        assertEquals(1, list(call).getAdapter().getItemViewType(1));
        assertEquals("Dana Reyes", ((TextView) row(call, 1).findViewById(R.id.comment_label_text)).getText().toString());
        assertTrue(body(call, 1).startsWith("Thanks! Proposal is going out"));
    }

    @Test
    public void replyIsPostedUnderItsComment() {
        CallScreenActivity call = openComments();
        row(call, 0).findViewById(R.id.comment_reply_action).performClick();
        send(call, "Sending the numbers today");
        network(call, "post_comment");
        App.waitFor(() -> texts(readBack(call)).contains("Sending the numbers today"));
        CallComment reply = readBack(call).stream().filter(c -> "Sending the numbers today".equals(c.getText())).findFirst().get();
        // c-1 is the comment at row 0, whose reply action was clicked.
        assertEquals("c-1", reply.getParentId());
        assertEquals(CallComment.CommentVisibility.INHERIT, reply.getVisibility());
        // The reply is bound after the two loaded rows, at position 2.
        assertEquals("Sending the numbers today", body(call, 2));
    }

    @Test
    public void ownCommentIsEdited() {
        CallScreenActivity call = openComments();
        // Row 1 holds comment c-2, the signed-in user's reply, so it offers an edit action.
        row(call, 1).findViewById(R.id.comment_edit_action).performClick();
        send(call, "Thanks! Proposal went out Monday");
        network(call, "edit_comment");
        App.waitFor(() -> "Thanks! Proposal went out Monday".equals(byId(readBack(call), "c-2").getText()));
        assertEquals("Thanks! Proposal went out Monday", body(call, 1));
    }

    @Test
    public void ownCommentIsDeletedAfterConfirmation() {
        CallScreenActivity call = openComments();
        row(call, 1).findViewById(R.id.comment_delete_action).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Nothing is removed while the confirmation dialog is still open.
        assertEquals(2, list(call).getAdapter().getItemCount());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The row disappears locally on confirmation, before the delete is allowed to reach the
        // server.
        App.waitFor(() -> list(call).getAdapter().getItemCount() == 1);
        network(call, "delete_comment");
        App.waitFor(() -> byId(readBack(call), "c-2") == null);
        assertEquals(1, readBack(call).size());
    }

    @Test
    public void emptyCommentIsNotSent() {
        CallScreenActivity call = openComments();
        // Text of spaces only: no row is added and no post_comment work is queued.
        send(call, "   ");
        assertEquals(2, list(call).getAdapter().getItemCount());
        assertTrue(works(call, "post_comment").isEmpty());
        assertEquals(2, readBack(call).size());
    }

    @Test
    public void mentionIsSentInItsMarkup() {
        CallScreenActivity call = openComments();
        EditText input = call.findViewById(R.id.edit_text_comment_bar_input);
        input.setText("Please check @");
        // With the cursor right after "@", the mention popup opens and becomes the latest
        // ListPopupWindow.
        input.setSelection(input.length());
        ListPopupWindow users = shadowOf(call.getApplication()).getLatestListPopupWindow();
        int lee = 0;
        // Scans the popup's adapter until the wanted name is found, so the position does not
        // depend on list order.
        while (!"Lee Park".equals(((MentionUser) users.getListView().getAdapter().getItem(lee)).getName())) {
            lee++;
        }
        users.performItemClick(lee);
        call.findViewById(R.id.comment_bar_send_button_image_view).performClick();
        network(call, "post_comment");
        // The server stores the mention in markup with the user id, while the shown body keeps
        // only the name.
        App.waitFor(() -> texts(readBack(call)).contains("Please check @[Lee Park](7002)"));
        assertEquals("Please check Lee Park", body(call, 2));
    }

    @Test
    public void timestampAndLinkInACommentAct() {
        CallScreenActivity call = openComments();
        send(call, "Hear 1:30 and see acme.example/pricing");
        // The test expects the new comment's row at position 0 rather than after the loaded rows.
        TextView body = row(call, 0).findViewById(R.id.comment_body_text);
        ClickableSpan[] links = ((Spanned) body.getText()).getSpans(0, body.length(), ClickableSpan.class);
        // Two clickable spans: the 1:30 timestamp first, then the link.
        assertEquals(2, links.length);
        links[0].onClick(body);
        // 1:30 is 1 × 60 + 30 = 90 seconds, so the player seeks to 90_000 ms.
        assertEquals(90_000, call.getPlayerController().getPosition());
        links[1].onClick(body);
        assertEquals("http://acme.example/pricing", shadowOf(call).getNextStartedActivity().getDataString());
    }

    @Test
    public void postedCommentIsOnTheServer() {
        CallScreenActivity call = openComments();
        int shown = list(call).getAdapter().getItemCount();
        send(call, "Pricing looks right");
        // The row is shown before the write is released, and the count is unchanged once the
        // server confirms, so the sent comment is not listed twice.
        assertEquals(shown + 1, list(call).getAdapter().getItemCount());
        network(call, "post_comment");
        App.waitFor(() -> texts(readBack(call)).contains("Pricing looks right"));
        assertEquals(shown + 1, list(call).getAdapter().getItemCount());
    }
}
