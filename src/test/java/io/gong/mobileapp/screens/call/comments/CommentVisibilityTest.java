/*
 * Drives the comment visibility dialog from the call screen's comment bar and the users picker it
 * opens. Results travel back by hand with receiveResult: picker to dialog, then dialog to call
 * screen. After that hand-off the presenter holds the chosen visibility for the next send. One
 * test posts to a single picked user and checks the visibility and mentioned users read back from
 * the server. The other picks nobody and expects PRIVATE.
 */
package io.gong.mobileapp.screens.call.comments;

import static io.gong.mobileapp.screens.call.comments.CommentsTest.network;
import static io.gong.mobileapp.screens.call.comments.CommentsTest.openComments;
import static io.gong.mobileapp.screens.call.comments.CommentsTest.readBack;
import static io.gong.mobileapp.screens.call.comments.CommentsTest.row;
import static io.gong.mobileapp.screens.call.comments.CommentsTest.send;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.gong.mobileapp.App;
import io.gong.mobileapp.Device;
import io.gong.mobileapp.R;
import io.gong.mobileapp.model.user.UserDetails;
import io.gong.mobileapp.screens.call.CallScreenActivity;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;

import zalreto.CallComment;

/** A comment's visibility chosen in the dialog, with opt-in users picked in the users picker. */
@RunWith(Device.Runner.class)
public class CommentVisibilityTest {

    /** Opens the dialog from the comment bar and picks opt-in users; returns the dialog. */
    static Activity pickOptInUsers(CallScreenActivity call, int... positions) {
        call.findViewById(R.id.image_view_comment_visibility).performClick();
        Activity dialog = App.follow(call);
        dialog.findViewById(R.id.radio_button_visibility_opt_in_users).performClick();
        Activity picker = App.follow(dialog);
        RecyclerView users = picker.findViewById(R.id.recycler_view_users);
        // Rows must be bound first, or findViewHolderForAdapterPosition below returns null for the
        // positions to click.
        App.waitFor(() -> users.getAdapter() != null && users.getAdapter().getItemCount() > 0);
        for (int position : positions) {
            users.findViewHolderForAdapterPosition(position).itemView.performClick();
        }
        // Leaving the picker with back sets its result, which the shadow then exposes as a result
        // code and intent.
        picker.onBackPressed();
        // The system hands each result back to the activity that asked for it.
        shadowOf(dialog).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The request intent names the dialog class so the call screen sees the result as coming
        // from it; the code and data are the dialog's own.
        shadowOf(call).receiveResult(new Intent(call, SetCommentVisibilityAndPostDialog.class),
                shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        return dialog;
    }

    @Test
    public void commentIsPostedForTheOptInUsers() {
        CallScreenActivity call = openComments();
        // Position 0 is the only user picked; the later assertions expect that user's id to be
        // 7002.
        pickOptInUsers(call, 0);
        send(call, "For Lee only");
        network(call, "post_comment");
        App.waitFor(() -> readBack(call).stream().anyMatch(c -> "For Lee only".equals(c.getText())));
        CallComment comment = readBack(call).stream().filter(c -> "For Lee only".equals(c.getText())).findFirst().get();
        assertEquals(CallComment.CommentVisibility.OPT_IN_USERS, comment.getVisibility());
        assertEquals(List.of("7002"), comment.getMentionedUsers().stream().map(UserDetails::getId).collect(Collectors.toList()));
        // The two loaded rows take positions 0 and 1, so the new comment is bound at position 2.
        assertEquals("Visible to Lee Park", ((TextView) row(call, 2).findViewById(R.id.comment_visibility_text)).getText().toString());
    }

    @Test
    public void noOptInUserPickedMeansOnlyMe() {
        CallScreenActivity call = openComments();
        // With no positions the picking loop clicks nothing and the picker returns an empty
        // choice.
        Activity dialog = pickOptInUsers(call);
        // Both the dialog's result extra and the presenter's current visibility fall back to
        // PRIVATE.
        assertEquals(CallComment.CommentVisibility.PRIVATE, shadowOf(dialog).getResultIntent()
                .getSerializableExtra(SetCommentVisibilityAndPostDialog.SELECTED_VISIBILITY_EXTRA));
        assertEquals(CallComment.CommentVisibility.PRIVATE, call.getCommentPresenter().getCurrentVisibility());
    }
}
