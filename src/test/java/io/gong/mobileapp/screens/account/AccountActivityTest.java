/*
 * Opens an account timeline from a link as a signed-in user and checks its rows and the detail
 * screens they open, with each test starting its own stub server. openGlobex sets up the device,
 * starts the server, signs in and waits until the list holds more than one item. row lays the list
 * out large enough to bind many rows and searches their views for an exact text, and click taps
 * such a row and follows the screen it starts. The refusal test signs in as a user without account
 * permission and expects a dialog and no adapter.
 */
package io.gong.mobileapp.screens.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import io.gong.mobileapp.App;
import io.gong.mobileapp.Device;
import io.gong.mobileapp.R;
import io.gong.mobileapp.screens.call.CallScreenActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** The account timeline a link opens, and the detail screens its rows open. */
@RunWith(Device.Runner.class)
public class AccountActivityTest {
    /**
     * The link every test opens; its id query parameter selects the account the screen loads.
     */
    private static final Uri GLOBEX = Uri.parse("https://app.company.example/account?id=4001");

    /**
     * Assigned in each test, either through openGlobex or directly, and stopped after it, so stop
     * relies on every test having started a server.
     */
    private StubServer server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void timelineShowsDealEmailsCallsAndCrmChanges() {
        // row returns null when no laid-out row shows the exact text, so each check fails on a
        // missing or differently worded title.
        RecyclerView list = openGlobex();
        assertNotNull(row(list, "Globex - Fleet rollout"));
        assertNotNull(row(list, "Proposal: Globex fleet rollout"));
        assertNotNull(row(list, "Globex discovery: fleet rollout"));
        assertNotNull(row(list, "Globex contract walkthrough"));
        assertNotNull(row(list, "Negotiation"));
    }

    @Test
    public void emailRowOpensTheMessage() {
        Activity email = click(openGlobex(), "Proposal: Globex fleet rollout");
        assertEquals(AccountEmailDetailsActivity.class, email.getClass());
        WebView body = email.findViewById(R.id.web_view_email_activity);
        // The body is loaded into the WebView after the screen opens, so the test waits for the
        // shadow to record loaded data before searching it.
        App.waitFor(() -> shadowOf(body).getLastLoadData() != null);
        assertTrue(shadowOf(body).getLastLoadData().data.contains("Attached is the proposal"));
        ViewGroup recipients = email.findViewById(R.id.linear_layout_expandable_recipients);
        assertNotNull(find(recipients, "Priya Shah"));
        assertNotNull(find(recipients, "Lee Park"));
    }

    @Test
    public void crmRowOpensTheNewOpportunityValues() {
        Activity crm = click(openGlobex(), "New opportunity");
        assertEquals(AccountCrmDetailsActivity.class, crm.getClass());
        ViewGroup rows = crm.findViewById(R.id.linear_layout_crm_updates_container);
        // Rows are read by position, here the first row and the fourth, so adding or reordering
        // CRM fields shifts these checks.
        assertEquals("Discovery", ((TextView) rows.getChildAt(0).findViewById(R.id.text_view_crm_item_value)).getText().toString());
        assertEquals("20%", ((TextView) rows.getChildAt(3).findViewById(R.id.text_view_crm_item_value)).getText().toString());
    }

    @Test
    public void scheduledCallRowOpensItsDetails() {
        Activity details = click(openGlobex(), "Globex contract walkthrough");
        assertEquals(AccountScheduledCallDetailsActivity.class, details.getClass());
        assertEquals("Globex contract walkthrough", ((TextView) details.findViewById(R.id.account_details_scheduled_call_title)).getText().toString());
        assertEquals("Dana Reyes", ((TextView) details.findViewById(R.id.account_details_scheduled_call_owner)).getText().toString());
    }

    @Test
    public void callRowOpensTheCallScreen() {
        RecyclerView list = openGlobex();
        row(list, "Globex discovery: fleet rollout").performClick();
        // A call row starts the call screen without it being followed, so only the started
        // intent's component is checked.
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CallScreenActivity.class.getName(), call.getComponent().getClassName());
    }

    @Test
    public void userWithoutAccountPermissionIsRefused() {
        // Sets up by hand instead of through openGlobex because it signs in as another user, and
        // it does not wait for items: the screen opens, shows the permission dialog and leaves the
        // list without an adapter.
        Device.setUp();
        server = App.server();
        App.signIn("sam@internal.example", "sam-pass-9");
        Activity account = App.start(GLOBEX);
        assertEquals(AccountActivity.class, account.getClass());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(account.getString(R.string.account_no_permission_message), message.getText().toString());
        assertNull(((RecyclerView) account.findViewById(R.id.recycler_view_account_activities)).getAdapter());
    }

    private RecyclerView openGlobex() {
        Device.setUp();
        server = App.server();
        App.signIn("dana@acme.example", "dana-pass-1");
        Activity account = App.start(GLOBEX);
        assertEquals(AccountActivity.class, account.getClass());
        RecyclerView list = account.findViewById(R.id.recycler_view_account_activities);
        // The adapter must already be set when the condition is first read, because getAdapter is
        // called inside it.
        App.waitFor(() -> list.getAdapter().getItemCount() > 1);
        return list;
    }

    /** Taps the timeline row showing the text and returns the screen it opens. */
    private static Activity click(RecyclerView list, String text) {
        row(list, text).performClick();
        // The row's context is the account screen, which is handed to App.follow to get the screen
        // the tap started.
        return App.follow((Activity) list.getContext());
    }

    /**
     * Lays the list out at 1080 by 20000 pixels so the RecyclerView binds as many rows as fit that
     * height, not just those of a phone-sized screen. Only children present after this layout are
     * searched, so a row beyond that height yields null.
     */
    private static View row(RecyclerView list, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Depth-first search of the view tree that returns the first TextView whose whole text equals
     * text; partial matches do not count.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
