/*
 * Drives the share screen that the call screen's menu opens, against the signed-in session's stub
 * server. The open helper picks a menu item, chooses one recipient from the autocomplete popup,
 * types a note and hands back the share screen. Each test then acts on that screen and reads what
 * the stub server recorded. The sharing test checks the recipient chip, the send intent and the
 * recorded share body, and the feedback test checks the hidden recipient field and the recorded
 * feedback request.
 */
package io.gong.mobileapp.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import io.gong.mobileapp.App;
import io.gong.mobileapp.Device;
import io.gong.mobileapp.R;
import io.gong.mobileapp.screens.call.CallScreenActivity;
import io.gong.mobileapp.screens.call.CallScreens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;


/** Sharing a call from its menu: with colleagues, by an external link, and asking for feedback. */
@RunWith(Device.Runner.class)
public class ShareActivityTest {
    /**
     * Gives every test a signed-in app and a stub server, reachable as session.server, whose
     * records(name) returns the bodies it recorded under that name.
     */
    @Rule
    public final App.SignedIn session = new App.SignedIn();


    /**
     * Opens call 3101's screen, selects menuItem and follows the activity it starts. Typing a name
     * brings up a popup of matches, and the first row of the latest popup window is clicked, so
     * the lookup must return at least one match.
     */
    private static Activity open(int menuItem) {
        CallScreenActivity screen = CallScreens.open("id=3101");
        shadowOf(screen).clickMenuItem(menuItem);
        Activity share = App.follow(screen);
        ((EditText) share.findViewById(R.id.text_view_add_recipient)).setText("lee");
        // The condition is met at once; the call only lets pending work run before the popup is
        // read.
        App.waitFor(() -> true);
        ListView candidates = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        candidates.performItemClick(null, 0, 0);
        ((EditText) share.findViewById(R.id.edit_text_note)).setText("Worth a listen");
        return share;
    }

    @Test
    public void sharesWithAColleagueAndByLink() {
        Activity share = open(R.id.call_screen_share_call_action);
        ChipGroup recipients = share.findViewById(R.id.chip_group_recipients);
        assertEquals("Lee Park", ((Chip) recipients.getChildAt(0)).getText().toString());

        share.findViewById(R.id.text_view_share_link).performClick();
        // The link is sent through another started activity, and the ACTION_SEND intent travels in
        // that activity's EXTRA_INTENT extra.
        App.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith(session.server.baseUrl() + "/share?t="));

        // The toolbar action closes the screen at once while the request reaches the server later,
        // so the test waits for a record before comparing the whole JSON body, field order
        // included.
        share.findViewById(R.id.text_view_custom_toolbar_action).performClick();
        assertTrue(share.isFinishing());
        App.waitFor(() -> !session.server.records("share").isEmpty());
        assertEquals("{\"callId\":3101,\"by\":\"7001\",\"to\":[\"7002\"],\"note\":\"Worth a listen\"}", session.server.records("share").get(0));
    }

    @Test
    public void feedbackIsAskedOfOnePerson() {
        Activity share = open(R.id.call_screen_request_feedback_action);
        // For a feedback request the recipient field is hidden, yet the recipient picked in open
        // still appears in the recorded request.
        assertEquals(View.INVISIBLE, share.findViewById(R.id.text_view_add_recipient).getVisibility());
        share.findViewById(R.id.text_view_custom_toolbar_action).performClick();
        App.waitFor(() -> !session.server.records("feedback-request").isEmpty());
        assertTrue(session.server.records("feedback-request").get(0).contains("\"7002\""));
    }
}
