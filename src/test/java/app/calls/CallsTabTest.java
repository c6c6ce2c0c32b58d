/*
 * Starts the app from the launcher as a signed-in user against a local stub server and takes the
 * calls fragment from the main activity. The tests reach its four pages through list(), which
 * waits until a page's load has ended before returning its RecyclerView. Rows are read by call id
 * from the adapter's submitted list and by view holders for clicks. Started intents are popped
 * from Robolectric's shadow application. Each test must call startAs first, since that creates the
 * server stop() shuts down afterwards.
 */
package app.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.gong.mobileapp.App;
import io.gong.mobileapp.Device;
import io.gong.mobileapp.R;
import io.gong.mobileapp.screens.call.CallScreenActivity;
import io.gong.mobileapp.screens.call.CallScreens;
import io.gong.mobileapp.screens.search.SearchActivity;
import io.gong.mobileapp.views.CallDownloadProgressView.CallDownloadAction;
import io.gong.mobileapp.views.CallResultViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;
import zalreto.CallItem;
import zalreto.CallStatus;

/** The calls tab from the app's start: recent calls of each scope, listen later, joining a live call. */
@RunWith(Device.Runner.class)
@Config(shadows = CallScreens.RealTimeAudioTrack.class)
public class CallsTabTest {
    /**
     * Set only by startAs. stop() throws a NullPointerException in a test that never called it.
     */
    private StubServer server;
    private Fragment calls;

    @After
    public void stop() {
        server.stop();
    }

    private void startAs(String email, String password) {
        startAs(email, password, false);
    }

    /**
     * With serverDown, the server stops after sign-in has succeeded but before the app starts. The
     * session then exists, but the pages' loads fail.
     */
    private void startAs(String email, String password, boolean serverDown) {
        Device.setUp();
        server = App.server();
        App.signIn(email, password);
        if (serverDown) {
            server.stop();
        }
        // App.start(null) sends the launcher intent and follows each activity started in turn. The
        // last one must be a FragmentActivity holding the calls fragment under tag f0.
        calls = ((FragmentActivity) App.start(null)).getSupportFragmentManager().findFragmentByTag("f0");
    }

    /** The list of a tab (0 My, 1 Team, 2 Company, 3 Listen later) once its load has ended. */
    private RecyclerView list(int tab) {
        Fragment page = calls.getChildFragmentManager().findFragmentByTag("f" + tab);
        // Tabs 0 to 2 share the recent-calls list id. Tab 3, or any higher number, uses the
        // listen-later list.
        RecyclerView list = page.getView().findViewById(tab < 3 ? R.id.recycler_view_recent_calls : R.id.recycler_view_listen_later_calls);
        // Assumes the list's direct parent is the SwipeRefreshLayout. The wait ends on a finished
        // load, successful or failed, or with waitFor's timeout after 30 seconds.
        App.waitFor(() -> !((SwipeRefreshLayout) list.getParent()).isRefreshing());
        return list;
    }

    /**
     * Reads the adapter's current list, so it also includes items not laid out on screen. The cast
     * is unchecked because the view holder type is not known here.
     */
    @SuppressWarnings("unchecked")
    private static List<Long> ids(RecyclerView list) {
        List<Long> ids = new ArrayList<>();
        for (CallItem call : ((ListAdapter<CallItem, ?>) list.getAdapter()).getCurrentList()) {
            ids.add(call.getId());
        }
        return ids;
    }

    private String infoTitle(int tab) {
        return ((TextView) calls.getChildFragmentManager().findFragmentByTag("f" + tab).getView().findViewById(R.id.text_view_request_info_title)).getText().toString();
    }

    /**
     * findViewHolderForAdapterPosition returns null for a position with no bound holder, so
     * callers must ask for rows that are laid out.
     */
    private static CallResultViewHolder row(RecyclerView list, int position) {
        return (CallResultViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void recentCallsOfEachScopeComeFromTheServer() {
        startAs("dana@acme.example", "dana-pass-1");
        // Each of the first three tabs must hold at least two calls, and every call must be
        // COMPLETED or RECORDING.
        for (int tab = 0; tab < 3; tab++) {
            CallListAdapter adapter = (CallListAdapter) list(tab).getAdapter();
            assertTrue(adapter.getItemCount() >= 2);
            for (CallItem call : adapter.getCurrentList()) {
                assertTrue(call.getStatus() == CallStatus.COMPLETED || call.getStatus() == CallStatus.RECORDING);
            }
        }
        // Dana's own calls: all ten but the scheduled one, under date headers.
        RecyclerView my = list(0);
        assertEquals(9, my.getAdapter().getItemCount());
        assertFalse(ids(my).contains(3107L));
        // The first row's title view shows its bound call's title.
        assertEquals(row(my, 0).call.getTitle(), row(my, 0).titleView.getText().toString());
    }

    @Test
    public void listenLaterListsTheServersCalls() {
        startAs("dana@acme.example", "dana-pass-1");
        // Last added first.
        assertEquals(List.of(3102L, 3104L), ids(list(3)));
    }

    @Test
    public void anEmptyListenLaterShowsItsEmptyState() {
        startAs("maria@acme.example", "maria-pass-3");
        // An empty listen-later list shows the no-data title in the page's info area instead of
        // rows.
        assertEquals(0, list(3).getAdapter().getItemCount());
        assertEquals(calls.getString(R.string.calls_screen_listen_later_calls_no_data_title), infoTitle(3));
    }

    @Test
    public void tappingACompletedCallOpensTheCallScreenAndPlayingItMarksItListened() throws InterruptedException {
        startAs("dana@acme.example", "dana-pass-1");
        // Position 1 is asserted to be COMPLETED, and its listened marker starts hidden.
        CallResultViewHolder row = row(list(0), 1);
        assertEquals(CallStatus.COMPLETED, row.call.getStatus());
        assertEquals(View.GONE, row.listenedView.getVisibility());
        row.itemView.performClick();
        // Pops the intent the row click started. The call id extra defaults to 0 if it is absent,
        // which would fail against the row's id.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CallScreenActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(row.call.getId(), started.getLongExtra(CallScreenActivity.EXTRA_CALL_ID, 0));

        // The call screen is built from that intent by hand, and playback waits until the view
        // model has delivered the call details.
        CallScreenActivity screen = Robolectric.buildActivity(CallScreenActivity.class, started).setup().get();
        App.waitFor(() -> screen.getViewModel().getCallDetails().getValue() != null);
        CallScreens.playUntil(screen, 1_000);
        // Clicking the home item leaves the call screen. The calls list is then polled until row 1
        // shows its listened marker.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        // The row is looked up again on each poll because a rebind can replace the holder.
        App.waitFor(() -> row(list(0), 1).listenedView.getVisibility() == View.VISIBLE);
    }

    @Test
    public void aRecordingCallAsksItsCollaboratorsAndJoins() {
        startAs("dana@acme.example", "dana-pass-1");
        // Position 0 is asserted to be RECORDING, so its join button applies.
        CallResultViewHolder row = row(list(0), 0);
        assertEquals(CallStatus.RECORDING, row.call.getStatus());
        row.joinButton.performClick();
        // Polls because the dialog appears only after the join click's work has run on the looper.
        App.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Dana owns the call, so she is one of its collaborators.
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(dialog.getContext().getString(R.string.calls_screen_join_call_message), message.getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's work is posted, so the looper is idled before the started intent
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The join hands an ACTION_VIEW intent for the meeting URL to the system rather than
        // starting a call screen.
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://meet.example.com/j/4815162342", started.getDataString());
    }

    @Test
    public void listenLaterAddAndRemoveUpdateBothLists() {
        startAs("dana@acme.example", "dana-pass-1");
        // Both lists are loaded before any change, so later updates can only come from the add and
        // remove.
        RecyclerView my = list(0);
        RecyclerView later = list(3);
        CallResultViewHolder row = row(my, 1);
        long callId = row.call.getId();
        assertFalse(ids(later).contains(callId));

        // The row offers ADD; the add is broadcast to the listen-later list.
        assertEquals(CallDownloadAction.ADD, row.downloadProgress.getCurrentAction());
        // Clicking the progress view in its ADD state adds the call. The listen-later count goes
        // from its two calls to 3.
        row.downloadProgress.performClick();
        App.waitFor(() -> ids(later).contains(callId));
        assertEquals(3, later.getAdapter().getItemCount());
        // A call already listed is not added twice.
        ListenLaterCallsFragment.broadcastCallChange(later.getContext(), row.call, "test", true);
        // One idle delivers the broadcast before the count is read.
        App.waitFor(() -> true);
        assertEquals(3, later.getAdapter().getItemCount());

        // A downloaded row offers REMOVE; its listener takes the call out of both lists.
        ListenLaterCallsFragment laterPage = (ListenLaterCallsFragment) calls.getChildFragmentManager().findFragmentByTag("f3");
        // The REMOVE action is invoked directly on the listen-later page with the item and the
        // position it holds in that list.
        int position = ids(later).indexOf(callId);
        laterPage.onDownloadAction(CallDownloadAction.REMOVE, ((CallsListAdapter) later.getAdapter()).getCurrentList().get(position), position);
        App.waitFor(() -> !ids(later).contains(callId));
        // The list returns to its two starting ids in their starting order.
        assertEquals(List.of(3102L, 3104L), ids(later));
        // The same call's row in the first tab switches back to offering ADD.
        App.waitFor(() -> row(my, 1).downloadProgress.getCurrentAction() == CallDownloadAction.ADD);
    }

    @Test
    public void theMenuOpensSearchAndHidesTheRecorderWithoutItsFlag() {
        startAs("lee@acme.example", "lee-pass-2");
        Toolbar toolbar = calls.getView().findViewById(R.id.calls_toolbar);
        Menu menu = toolbar.getMenu();
        // For this account the recorder action is hidden in the toolbar menu.
        assertFalse(menu.findItem(R.id.calls_meeting_recorder_action).isVisible());
        // performIdentifierAction returns true only when the menu handled the item; here it starts
        // the search activity.
        assertTrue(menu.performIdentifierAction(R.id.calls_search_action, 0));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void aFailedLoadWithNothingShownShowsTheErrorState() {
        startAs("dana@acme.example", "dana-pass-1", true);
        // On a failed load with no rows, the list is INVISIBLE rather than GONE, and the info area
        // shows the error title.
        assertEquals(View.INVISIBLE, list(0).getVisibility());
        assertEquals(calls.getString(R.string.something_wrong_title), infoTitle(0));
    }
}
