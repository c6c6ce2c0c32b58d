/*
 * Covers reactions on comments, using CommentsTest's helpers to open the comments tab and read
 * back from the server. The react action on row 0 opens an emoji keyboard inside the call screen.
 * Clicking an emoji queues react_comment work, which is released with network() and then checked
 * on comment c-1. A second test destroys the activity with the keyboard open and reacts from the
 * restored instance. A third long-clicks a reaction chip to open the screen listing who reacted.
 */
package io.gong.mobileapp.screens.call.comments;

import static io.gong.mobileapp.App.find;
import static io.gong.mobileapp.screens.call.comments.CommentsTest.byId;
import static io.gong.mobileapp.screens.call.comments.CommentsTest.network;
import static io.gong.mobileapp.screens.call.comments.CommentsTest.openComments;
import static io.gong.mobileapp.screens.call.comments.CommentsTest.readBack;
import static io.gong.mobileapp.screens.call.comments.CommentsTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.reaction.ReactingUser;

import io.gong.mobileapp.App;
import io.gong.mobileapp.Device;
import io.gong.mobileapp.R;
import io.gong.mobileapp.screens.call.CallScreenActivity;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Reacting to a comment from the emoji picker, and the screen of who reacted. */
@RunWith(Device.Runner.class)
public class ReactionsTest {

    @Test
    public void emojiPickedInThePickerIsTheCommentsReaction() {
        CallScreenActivity call = openComments();
        row(call, 0).findViewById(R.id.comment_react_action).performClick();
        // The keyboard fills with emojis after the click, so the test waits before looking for the
        // one to press.
        App.waitFor(() -> find(call.findViewById(R.id.emojis_keyboard_view), "\uD83D\uDD25") != null);
        find(call.findViewById(R.id.emojis_keyboard_view), "\uD83D\uDD25").performClick();
        network(call, "react_comment");
        App.waitFor(() -> byId(readBack(call), "c-1").getReactions().containsKey("\uD83D\uDD25"));
        // The first user listed under that emoji on c-1 must have id 7001.
        assertEquals("7001", byId(readBack(call), "c-1").getReactions().get("\uD83D\uDD25").get(0).getId());
        // The row shows a chip whose text is the emoji, a space and the reaction count.
        assertNotNull(find(row(call, 0), "\uD83D\uDD25 1"));
    }

    @Test
    public void pickerRestoredAfterProcessDeathStillReacts() {
        // Builds a second call screen from the first one's intent. The new instance starts on page
        // 0, so the pager is moved to comments again.
        ActivityController<CallScreenActivity> before = Robolectric.buildActivity(CallScreenActivity.class, openComments().getIntent()).setup();
        ((ViewPager) before.get().findViewById(R.id.call_screen_activity_view_pager)).setCurrentItem(1);
        row(before.get(), 0).findViewById(R.id.comment_react_action).performClick();
        App.waitFor(() -> find(before.get().findViewById(R.id.emojis_keyboard_view), "\uD83D\uDD25") != null);
        Bundle saved = new Bundle();
        // Saving state and then destroying the activity acts out process death with the emoji
        // keyboard open.
        before.saveInstanceState(saved).pause().stop().destroy();

        // The new instance starts from the same intent and the saved bundle. The keyboard must
        // come back from saved state, with no new react click.
        CallScreenActivity call = Robolectric.buildActivity(CallScreenActivity.class, before.get().getIntent()).setup(saved).get();
        App.waitFor(() -> find(call.findViewById(R.id.emojis_keyboard_view), "\uD83D\uDD25") != null);
        find(call.findViewById(R.id.emojis_keyboard_view), "\uD83D\uDD25").performClick();
        network(call, "react_comment");
        App.waitFor(() -> byId(readBack(call), "c-1").getReactions().containsKey("\uD83D\uDD25"));
    }

    @Test
    public void reactionsScreenListsWhoReacted() {
        CallScreenActivity call = openComments();
        // Names as the server lists them; the reactions screen must show them in this same order.
        List<String> names = byId(readBack(call), "c-1").getReactions().get("\uD83D\uDC4D").stream()
                .map(ReactingUser::getName).collect(Collectors.toList());
        // The chip is found by its text, emoji plus count, and a long click opens the reacting
        // users screen.
        find(row(call, 0), "\uD83D\uDC4D " + names.size()).performLongClick();
        Activity reactions = App.follow(call);
        RecyclerView users = reactions.findViewById(R.id.reacting_users_recycler_view);
        // Waits until one row per reacting user is laid out, so each position below has a view
        // holder.
        App.waitFor(() -> users.getChildCount() == names.size());
        for (int i = 0; i < names.size(); i++) {
            View user = users.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(names.get(i), ((TextView) user.findViewById(R.id.user_name)).getText().toString());
        }
    }
}
