/*
 * Starts the app for a signed-in user and waits until the notifications list in the fragment
 * tagged "f2" has finished its first refresh. It then checks that the top row shows today's
 * header, the sharer's name with the share text, and the call title. Next, it clicks that row's
 * listen-later control and waits for the list in the fragment tagged "f3" to grow. Last, it taps
 * the row and checks that the started activity is CallScreenActivity for call 3103.
 */
package notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.gong.mobileapp.App;
import io.gong.mobileapp.Device;
import io.gong.mobileapp.R;
import io.gong.mobileapp.screens.call.CallScreenActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** The notifications tab from the app's start, against the stand-in's feed. */
@RunWith(Device.Runner.class)
public class NotificationsFragmentTest {
    /**
     * Set inside the test body, and stop() dereferences it after every test, so each test must
     * assign it.
     */
    private StubServer server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void theFeedShowsWhatOthersDidOnCallsAndOpensTheCall() {
        Device.setUp();
        server = App.server();
        App.signIn("dana@acme.example", "dana-pass-1");
        Fragment feed = ((FragmentActivity) App.start(null)).getSupportFragmentManager().findFragmentByTag("f2");
        SwipeRefreshLayout refresh = feed.getView().findViewById(R.id.swipe_refresh_notifications);
        // While the spinner turns, the first load has not finished, so the item count checked next
        // could still be that of an empty list.
        App.waitFor(() -> !refresh.isRefreshing());
        RecyclerView list = feed.getView().findViewById(R.id.recycler_view_activities);
        assertTrue(list.getAdapter().getItemCount() >= 2);

        // The latest first, under its day's header: Maria shared call 3103 with Dana.
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        // Position 0 must carry today's header because the feed puts the newest item first.
        assertEquals(feed.getString(R.string.date_today), ((NotificationAdapter) list.getAdapter()).getHeaderText(0));
        assertEquals("Maria Costa " + feed.getString(R.string.activity_type_share), text(row, R.id.text_view_activity_description));
        assertEquals("Globex technical deep dive", text(row, R.id.text_view_notification_call_title));

        // Listen later from the row reaches the calls tab's list through the broadcast.
        RecyclerView later = feed.getParentFragmentManager().findFragmentByTag("f0").getChildFragmentManager()
                .findFragmentByTag("f3").getView().findViewById(R.id.recycler_view_listen_later_calls);
        // The count of 2 is checked only after this list has loaded, so the later wait for 3 can
        // only be met by the click below.
        App.waitFor(() -> !((SwipeRefreshLayout) later.getParent()).isRefreshing());
        assertEquals(2, later.getAdapter().getItemCount());
        row.itemView.findViewById(R.id.call_notification_progress_view).performClick();
        // The list changes some time after the click, so it is polled rather than asserted at
        // once; 2 becoming 3 shows that the click reached the other fragment.
        App.waitFor(() -> later.getAdapter().getItemCount() == 3);

        row.itemView.performClick();
        // Under Robolectric, performClick only records the started intent, and this call fetches
        // it without launching any activity.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CallScreenActivity.class.getName(), started.getComponent().getClassName());
        // A default of 0 makes a missing extra fail the comparison instead of passing unnoticed.
        assertEquals(3103L, started.getLongExtra(CallScreenActivity.EXTRA_CALL_ID, 0));
    }

    /**
     * The id must name a TextView inside the row; otherwise the cast or the getText call fails.
     */
    private static String text(RecyclerView.ViewHolder row, int id) {
        return ((TextView) row.itemView.findViewById(id)).getText().toString();
    }
}
