/*
 * Walks from the main screen into the comment-visibility screen and on to its user picker, filters
 * the picker by typed text, selects one user and checks the ids passed back. The picker's result
 * is handed to the visibility activity by hand with receiveResult. The test then reads the ids
 * from the visibility activity's own result intent. The names helper reads each list row through
 * its adapter position.
 */
package io.gong.mobileapp.screens.pickers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.gong.mobileapp.App;
import io.gong.mobileapp.AppModel;
import io.gong.mobileapp.Device;
import io.gong.mobileapp.R;
import io.gong.mobileapp.screens.call.comments.SetCommentVisibilityAndPostDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.StubServer;
import zalreto.CallComment.CommentVisibility;

/** Picking users for a comment's visibility, from the app's start. */
@RunWith(Device.Runner.class)
public class UsersPickerActivityTest {
    private StubServer server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void filtersTheOtherUsersAndReturnsTheSelectedIds() {
        Device.setUp();
        server = App.server();
        App.signIn("dana@acme.example", "dana-pass-1");
        Activity main = App.start(null);
        // The picker lists the workspace's users other than the signed-in one, so it waits until
        // more than one user has loaded.
        App.waitFor(() -> AppModel.getInstance().getUsers().size() > 1);
        // As the call screen opens a text comment's visibility dialog.
        SetCommentVisibilityAndPostDialog.start(main, SetCommentVisibilityAndPostDialog.CommentType.TEXT, "7001", CommentVisibility.PUBLIC, null);
        Activity visibility = App.follow(main);
        visibility.findViewById(R.id.radio_button_visibility_opt_in_users).performClick();
        Activity picker = App.follow(visibility);

        RecyclerView list = picker.findViewById(R.id.recycler_view_users);
        // The workspace's users but Dana herself.
        assertEquals(List.of("Lee Park", "Maria Costa", "Omar Haddad", "Jun Ito"), names(list));
        EditText search = picker.findViewById(R.id.edit_text_search);
        // Characters are appended one by one, so each edit reaches the filter as typing would.
        // "MAR" matches two names regardless of case, as the assertion below shows.
        for (char c : "MAR".toCharArray()) {
            search.getText().append(c);
        }
        App.waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(List.of("Maria Costa", "Omar Haddad"), names(list));
        // The first filtered row is the user whose id, 7003, must come back. Pressing back ends
        // the picker with RESULT_OK and that selection.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        picker.onBackPressed();

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker's result is fed to the visibility activity, which answers by setting its own
        // result carrying the opted-in ids.
        shadowOf(visibility).receiveResult(picker.getIntent(), Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals(List.of("7003"), shadowOf(visibility).getResultIntent()
                .getStringArrayListExtra(SetCommentVisibilityAndPostDialog.OPT_IN_USER_IDS_EXTRA));
    }

    private static List<String> names(RecyclerView list) {
        App.waitFor(() -> true);
        List<String> names = new ArrayList<>();
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so every
        // row in the list must be on screen for this loop.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.user_name_view)).getText().toString());
        }
        return names;
    }
}
