package io.gong.mobileapp.screens.call.comments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import io.gong.mobileapp.App;
import io.gong.mobileapp.Device;
import io.gong.mobileapp.R;
import io.gong.mobileapp.screens.call.CallScreenActivity;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;

import zalreto.CallComment;
import zalreto.CommentsAndChatMessages;

/** The comments tab of a call opened from the calls tab, against the server stand-in. */
@RunWith(Device.Runner.class)
public class CommentsTest {

    /** Signs in as Dana, opens "Globex discovery" from the calls tab and shows its comments. */
    static CallScreenActivity openComments() {
        Device.setUp();
        App.server();
        App.signIn("dana@acme.example", "dana-pass-1");
        Activity main = App.start(null);
        View row = find(main.getWindow().getDecorView(), "Globex discovery: fleet rollout");
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        CallScreenActivity call = (CallScreenActivity) App.follow(main);
        ((ViewPager) call.findViewById(R.id.call_screen_activity_view_pager)).setCurrentItem(1);
        App.waitFor(() -> list(call).getAdapter() != null && list(call).getAdapter().getItemCount() > 0);
        return call;
    }

    static RecyclerView list(Activity call) {
        return call.findViewById(R.id.rvComments);
    }

    /** Reads the comments again from the server, as the list shows them. */
    static List<CallComment> readBack(CallScreenActivity call) {
        CommentsAndChatMessages before = call.getViewModel().getComments().getValue();
        App.waitFor(() -> call.getViewModel().getComments().getValue() != before);
        return call.getViewModel().getComments().getValue().getComments();
    }

    static List<String> texts(List<CallComment> comments) {
        return comments.stream().map(CallComment::getText).collect(Collectors.toList());
    }

    static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text) && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void send(CallScreenActivity call, String text) {
        ((TextView) call.findViewById(R.id.edit_text_comment_bar_input)).setText(text);
        call.findViewById(R.id.comment_bar_send_button_image_view).performClick();
    }

    @Test
    public void postedCommentIsOnTheServer() {
        CallScreenActivity call = openComments();
        int shown = list(call).getAdapter().getItemCount();
        send(call, "Pricing looks right");
        assertEquals(shown + 1, list(call).getAdapter().getItemCount());
        App.waitFor(() -> texts(readBack(call)).contains("Pricing looks right"));
        assertEquals(shown + 1, list(call).getAdapter().getItemCount());
    }
}
