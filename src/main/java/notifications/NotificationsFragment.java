/*
 * Shows recent comment, feedback request, share and mention activities with their calls in a
 * swipe-to-refresh list under date headers, loaded through ServerApi and pushed into
 * NotificationAdapter with submitList. loadActivities runs when the view is created, on each swipe
 * and on each refresh broadcast. A local receiver, live between onViewCreated and onDestroyView,
 * also rebinds the row of a call named in a call-removed broadcast. As the adapter's
 * ActionListener, the fragment opens the call screen on a row click and starts or drops
 * listen-later downloads from the progress view, logging analytics events for each.
 */
package notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.analytics2.AnalyticsManager;
import app.analytics2.DownloadProperty;
import app.analytics2.ListenLaterEvent;
import app.analytics2.NotificationCategory;
import app.analytics2.NotificationsEvent;
import app.network.ActivityErrorListener;
import app.network.CachedResult;
import app.server.api.ServerApi;
import app.styleable.Broadcasts;
import app.util.AppLog;
import app.util.AppUtils;

import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import zalreto.CallItem;
import zalreto.MediaType;

import com.android.volley.VolleyError;

import download.CallDownloadManager;

import io.gong.mobileapp.R;
import io.gong.mobileapp.screens.call.CallInfo;
import io.gong.mobileapp.screens.call.CallScreenActivity;
import io.gong.mobileapp.views.CallDownloadProgressView;
import io.gong.mobileapp.views.RequestInfoView;

import activities.ActivityEvent;
import activities.CallWithActivities;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import decoration.SectionHeaderDecoration;

/**
 * Lists comment, feedback request, share and mention activities with their calls. It reloads on
 * refresh broadcasts and rebinds the row of a call removed from listen later.
 */
public class NotificationsFragment extends Fragment implements NotificationAdapter.ActionListener {
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private NotificationAdapter adapter;
    private RequestInfoView requestInfoView;

    private NotificationsReceiver receiver;

    /**
     * Used by refreshCallItem to find the row whose call has the broadcast call's id.
     */
    private static boolean matchesCall(CallItem item, CallWithActivities itemWithCall) {
        return itemWithCall.getCall().getId() == item.getId();
    }

    public static NotificationsFragment newInstance() {
        NotificationsFragment fragment = new NotificationsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to run; there the menu is cleared, so this screen shows
        // no option items.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_notification_screen, container, false);
        Toolbar toolbar = rootView.findViewById(R.id.notifications_toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_notifications);
        swipeRefreshLayout.setColorSchemeColors(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null),
                ResourcesCompat.getColor(getResources(), R.color.colorAccent, null));
        swipeRefreshLayout.setOnRefreshListener(() -> NotificationsFragment.this.loadActivities());
        // The spinner shows from the start because onViewCreated starts a load at once; it is
        // hidden by an error or by the first result not served from cache.
        swipeRefreshLayout.setRefreshing(true);

        recyclerView = rootView.findViewById(R.id.recycler_view_activities);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // The fragment serves as the lifecycle owner for the progress views and as the click
        // listener.
        adapter = new NotificationAdapter(getContext(), this, this);
        recyclerView.setAdapter(adapter);

        int sectionHeaderHeight = getResources().getDimensionPixelSize(R.dimen.recycler_section_header_height);
        // The adapter supplies header text and ids, so headers follow each row's first-activity
        // date.
        SectionHeaderDecoration stickySectionHeadersDecoration =
                new SectionHeaderDecoration(sectionHeaderHeight, true, adapter);
        recyclerView.addItemDecoration(stickySectionHeadersDecoration);

        requestInfoView = rootView.findViewById(R.id.request_info_notifications);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The receiver registered here is unregistered in onDestroyView through the same LocalBroadcastManager and
        // receiver object.
        loadActivities();

        registerReceiver();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Uses the same receiver object that registerReceiver stored, pairing this call with the
        // registration made in onViewCreated.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsManager.getInstance().screen(this.getClass());
    }

    /**
     * onReceive treats every action other than CALL_REMOVED_ACTION as a refresh, so only these two
     * filtered actions reach it.
     */
    private void registerReceiver() {
        receiver = new NotificationsReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Broadcasts.CALL_REMOVED_ACTION);
        filter.addAction(Broadcasts.REFRESH_ACTION);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, filter);
    }

    private void loadActivities() {
        List<ActivityEvent.ActivityType> included = new ArrayList<>();
        included.add(ActivityEvent.ActivityType.COMMENT);
        included.add(ActivityEvent.ActivityType.FEEDBACK_REQUEST);
        included.add(ActivityEvent.ActivityType.SHARE);
        included.add(ActivityEvent.ActivityType.MENTION);
        // Start point for the timing log written when results arrive.
        long startTime = System.nanoTime();
        ServerApi.getInstance().getActivities(included, new ActivityErrorListener<CachedResult<List<CallWithActivities>>>(getActivity()) {
            @Override
            protected void handleError(VolleyError error, boolean cachedResultDelivered) {
                swipeRefreshLayout.setRefreshing(false);
                // When the list is empty, an error replaces it with the error status view; when
                // rows are already shown, for example from cache, they stay and only a toast
                // appears.
                if (adapter.getCurrentList().isEmpty()) {
                    requestInfoView.setRequestStatus(RequestInfoView.RequestStatus.ERROR);
                    recyclerView.setVisibility(View.INVISIBLE);
                } else {
                    AppUtils.showNetworkErrorToast(getActivity());
                }
            }

            @Override
            protected void onSuccess(CachedResult<List<CallWithActivities>> result, boolean cached) {
                List<CallWithActivities> itemsWithCalls = result.getValue();
                String source = result.isCached() ? "cache" : "server";
                AppLog.logTiming("Got " + itemsWithCalls.size() + " activities from " + source, startTime);
                recyclerView.setVisibility(View.VISIBLE);
                // submitList lets DIFF_CALLBACK decide which rows change, so a server result
                // arriving after a cached one only rebinds rows that differ.
                adapter.submitList(itemsWithCalls);
                // Only a result not served from cache stops the spinner, so it keeps spinning over
                // a cached list until a server result or an error arrives.
                if (!result.isCached()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                // An empty result shows the no-data status, while the emptied list stays visible
                // behind it.
                requestInfoView.setRequestStatus(itemsWithCalls.isEmpty() ?
                        RequestInfoView.RequestStatus.NO_DATA : RequestInfoView.RequestStatus.OK);
            }
        });
    }

    /**
     * Rebinds the row of the first entry whose call has the item's id, so its progress view binds
     * again; the list contents stay the same, and nothing happens when no entry matches.
     */
    private void refreshCallItem(CallItem item) {
        List<CallWithActivities> itemsWithCalls = new ArrayList<>((adapter.getCurrentList()));
        Optional<CallWithActivities> itemWithCall = itemsWithCalls.stream().
                filter(it -> NotificationsFragment.matchesCall(item, it)).findFirst();
        if (itemWithCall.isPresent()) {
            int index = itemsWithCalls.indexOf(itemWithCall.get());
            adapter.notifyItemChanged(index);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
    }

    @Override
    public void onActionClicked(CallDownloadProgressView.CallDownloadAction action, CallItem call, int position) {
        // ADD starts an audio download and logs it. REMOVE logs and then falls into ERROR, while
        // ERROR removes the call without logging. Any other action is only written to the debug
        // log.
        switch (action) {
            case ADD:
                CallDownloadManager.getInstance().startDownload(call, MediaType.AUDIO, "notification_list_item");
                AnalyticsManager.getInstance().trackItemEventAtPositionWithParam(ListenLaterEvent.LISTEN_LATER_ADD_CLICKED, NotificationCategory.NOTIFICATION,
                        position, DownloadProperty.SCREEN_NAME, NotificationsEvent.NOTIFICATION_SELECTED.getEventName());
                break;
            case REMOVE:
                AnalyticsManager.getInstance().trackItemEventAtPositionWithParam(ListenLaterEvent.LISTEN_LATER_REMOVE_CLICKED, NotificationCategory.NOTIFICATION,
                        position, DownloadProperty.SCREEN_NAME, NotificationsEvent.NOTIFICATION_SELECTED.getEventName());
                // falls through: removing also drops the call from listen later
            case ERROR:
                CallDownloadManager.getInstance().removeFromListenLater(call, "notification_list_item");
                break;
            default:
                AppLog.debug("Got " + action);
        }
    }

    @Override
    public void onItemClicked(CallWithActivities activityWithCall, int position) {
        CallItem call = activityWithCall.getCall();
        // The call screen gets the id, title and opportunity amount taken from the clicked item's
        // call.
        CallInfo.CallInfoBuilder builder = new CallInfo.CallInfoBuilder(call.getId());
        builder.withTitle(call.getTitle());
        builder.withOpportunityAmount(call.getOpportunityAmount());
        CallScreenActivity.start(getActivity(), builder.build());
        AnalyticsManager.getInstance().trackEventAtPosition(NotificationsEvent.NOTIFICATION_SELECTED, position);
    }

    final class NotificationsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String source = intent.getStringExtra(Broadcasts.EXTRA_SOURCE);
            if (Broadcasts.CALL_REMOVED_ACTION.equals(intent.getAction())) {
                AppLog.debug("Got call removed broadcast from " + source);
                // An absent extra gives null, which is logged as an error instead of refreshing a
                // row.
                CallItem item = (CallItem) intent.getSerializableExtra(Broadcasts.EXTRA_CALL_ITEM);
                if (item != null) {
                    refreshCallItem(item);
                } else {
                    AppLog.error("Failed to deserialize CallItem from broadcast Intent :(");
                }
            } else {
                AppLog.debug("Refreshing notifications ...");
                // Any action other than call-removed reloads the whole list from the server.
                loadActivities();
            }
        }
    }

}
