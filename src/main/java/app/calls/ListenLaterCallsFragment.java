/*
 * Shows the user's listen-later calls in a pull-to-refresh list with date headers and keeps that
 * list in step with local broadcasts. loadCalls fetches the list through the server API, submits
 * it to the adapter, sets the info view to OK, NO_DATA or ERROR, and queues an offline sync job.
 * ListenLaterBroadcastReceiver applies a single add or remove to a copy of the current list, or
 * reloads the list for a plain refresh. callUpdatedReceiver flags a listed call with a listen
 * override and redraws its row. The views must be bound in onCreateView before onViewCreated loads
 * calls and registers the receiver.
 */
package app.calls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.analytics2.AnalyticsManager;
import app.analytics2.CallScopeValue;
import app.analytics2.CallsScreenEvent;
import app.analytics2.CommentModerationProperty;
import app.analytics2.DownloadProperty;
import app.analytics2.ListenLaterEvent;
import app.network.ActivityErrorListener;
import app.network.CachedResult;
import app.server.api.ServerApi;
import app.styleable.Broadcasts;
import app.util.AppLog;
import app.util.AppUtils;

import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import zalreto.CallItem;
import download.CallDownloadManager;
import decoration.SectionHeaderDecoration;

import com.android.volley.VolleyError;

import io.gong.mobileapp.GongApplication;
import io.gong.mobileapp.R;
import io.gong.mobileapp.infra.scheduler.WorkScheduler;
import io.gong.mobileapp.screens.call.CallInfo;
import io.gong.mobileapp.screens.call.CallScreenActivity;
import io.gong.mobileapp.views.CallDownloadProgressView;
import io.gong.mobileapp.views.CallResultViewHolder;
import io.gong.mobileapp.views.RequestInfoView;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * The fragment is its own row action listener, so taps and download actions from rows come back to
 * onItemClicked and onDownloadAction.
 */
public class ListenLaterCallsFragment extends Fragment implements CallResultViewHolder.CallActionListener {

    private SwipeRefreshLayout swipeRefreshLayout;
    private CallsListAdapter adapter;
    private RecyclerView recyclerView;
    private RequestInfoView requestInfoView;
    private ListenLaterBroadcastReceiver refreshReceiver;

    /**
     * Any component can call this to notify listeners on the local broadcast manager. isAdd
     * chooses between the add and remove actions, and the call item travels as a serializable
     * extra so receivers can match it by id. The reason string reaches the receiver only for
     * logging.
     */
    public static void broadcastCallChange(Context ctx, CallItem item, String reason, boolean isAdd) {
        AppLog.debug("Broadcasting refresh listen later calls (triggered by: " + reason + ")...");
        Intent intent = new Intent(isAdd ? Broadcasts.ACTION_LISTEN_LATER_ADD : Broadcasts.ACTION_LISTEN_LATER_REMOVE);
        intent.putExtra(Broadcasts.EXTRA_TRIGGER, reason);
        intent.putExtra(Broadcasts.EXTRA_CALL_ITEM, item);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    /**
     * Listens for add, remove and plain refresh actions. A refresh carries no call item, which is
     * how onReceive tells it apart from the other two.
     */
    private void registerReceiver() {
        refreshReceiver = new ListenLaterBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Broadcasts.ACTION_LISTEN_LATER_ADD);
        intentFilter.addAction(Broadcasts.ACTION_LISTEN_LATER_REMOVE);
        intentFilter.addAction(Broadcasts.ACTION_REFRESH_CALLS);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(refreshReceiver, intentFilter);
    }

    /**
     * getCurrentList returns a read-only list, so the change is made on a copy that is then
     * resubmitted for diffing. Adding an id that is already present, or removing one that is
     * absent, only logs. The list is still resubmitted and the status recomputed in both cases.
     * New items are appended at the end.
     */
    private void updateCallList(final CallItem item, boolean isAdd) {
        List<CallItem> updatedSet = new ArrayList<>(adapter.getCurrentList());
        Optional<CallItem> match = updatedSet.stream().filter(curr -> isSameCall(item, curr)).findFirst();
        if (isAdd) {
            if (!match.isPresent()) {
                AppLog.debug("Adding callItem (id=" + item.getId() + ")...");
                updatedSet.add(item);
            } else {
                AppLog.debug("Ignoring request to add callItem - already exists: " + match.get());
            }
        } else {
            if (match.isPresent()) {
                AppLog.debug("Removing callItem (id= " + item + ")...");
                updatedSet.remove(match.get());
            } else {
                AppLog.warn("Failed to remove callItem - doesn't exist: " + item);
            }
        }
        adapter.submitList(updatedSet);
        // A removal that empties the list switches the view to its no-data state.
        requestInfoView.setRequestStatus(updatedSet.isEmpty() ? RequestInfoView.RequestStatus.NO_DATA : RequestInfoView.RequestStatus.OK);
    }

    /**
     * Matches on id only, so the item from a broadcast matches a listed entry even when it is not
     * the same object.
     */
    private static boolean isSameCall(CallItem item, CallItem currItem) {
        return (currItem.getId() == item.getId());
    }

    /** BroadcastReceiver used for refreshing list simply or adding/removing a CallItem. */
    final class ListenLaterBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ListenLaterCallsFragment thisFragment = ListenLaterCallsFragment.this;

            // The presence of the call item extra, not the action, decides between a single-item
            // edit and a full reload.
            if (intent.hasExtra(Broadcasts.EXTRA_CALL_ITEM)) {
                String sender = intent.getStringExtra(Broadcasts.EXTRA_TRIGGER);
                // Any action other than the add action is treated as a removal here.
                boolean isAdd = Broadcasts.ACTION_LISTEN_LATER_ADD.equals(intent.getAction());
                AppLog.debug("Got " + (isAdd ? "add" : "remove") + " listen later call broadcast from " + sender);
                CallItem updatedItem = (CallItem)intent.getSerializableExtra(Broadcasts.EXTRA_CALL_ITEM);
                if (updatedItem != null) {
                    updateCallList(updatedItem, isAdd);
                } else {
                    AppLog.error("Failed to deserialize CallItem from Intent :(");
                }
            } else {
                AppLog.debug("Refreshing listen later calls...");
                thisFragment.loadCalls();
            }
        }
    }

    private void onRefreshRequested() {
        AppLog.debug("User pulled to refresh listen later calls");
        AnalyticsManager.getInstance().trackItemEvent(CallsScreenEvent.PULL_TO_REFRESH, CallScopeValue.LISTEN_LATER_CALL);
        loadCalls();
    }

    private void loadCalls() {
        ActivityErrorListener<CachedResult<List<CallItem>>> callback = new ActivityErrorListener<CachedResult<List<CallItem>>>(getActivity()) {
            @Override
            protected void handleError(VolleyError error, boolean cachedResultDelivered) {
                swipeRefreshLayout.setRefreshing(false);
                // If nothing is shown yet, the list is hidden and the error state is displayed. If
                // rows are already visible from cache or an earlier load, they stay and only a
                // toast appears.
                if (adapter.getCurrentList().isEmpty()) {
                    requestInfoView.setRequestStatus((RequestInfoView.RequestStatus.ERROR));
                    recyclerView.setVisibility(View.INVISIBLE);
                } else {
                    AppUtils.showNetworkErrorToast(ListenLaterCallsFragment.this.getActivity());
                }
            }

            @Override
            protected void onSuccess(CachedResult<List<CallItem>> itemsCached, boolean cached) {
                long currTime = System.nanoTime();

                List<CallItem> items = itemsCached.getValue();
                // Restores visibility in case an earlier error hid the list.
                recyclerView.setVisibility(View.VISIBLE);
                adapter.submitList(items);
                // A cached result leaves the spinner running because a server result may still
                // follow. Only a non-cached result stops it here.
                if (!itemsCached.isCached()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                requestInfoView.setRequestStatus(items.isEmpty() ? RequestInfoView.RequestStatus.NO_DATA : RequestInfoView.RequestStatus.OK);
                AppLog.logTiming("Got " + items.size() + " listen later calls", currTime);
            }
        };
        // The same callback object serves as both the success and the error listener.
        ServerApi.getInstance().getListenLaterItemsCached(callback, callback);
        // Every load, whether initial, pull to refresh or a refresh broadcast, also queues an
        // offline sync job with this reason text.
        WorkScheduler.enqueueOfflineSync(getContext(), "Listen later list refreshed");
    }

    /**
     * Redraws one row when a call is reported as updated. An id of 0, which is the default when
     * the extra is absent, is ignored, and an id not in the list is only logged.
     */
    final private BroadcastReceiver callUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            List<CallItem> calls = adapter.getCurrentList();
            long callId = intent.getLongExtra(Broadcasts.EXTRA_CALL_ID, 0);

            if (callId != 0) {
                final CallItem updatedCallItem = calls.stream().
                        filter(call -> matchesId(callId, call)).
                        findAny().
                        orElse(null);
                if (updatedCallItem != null) {
                    // The flag is set on the instance the adapter already holds, so the list
                    // itself is unchanged. notifyItemChanged at that index is what makes the row
                    // rebind and show the flag.
                    updatedCallItem.setListenOverride(true);
                    int pos = calls.indexOf(updatedCallItem);
                    adapter.notifyItemChanged(pos);
                } else {
                    AppLog.error("Failed to find updated CallItem in recent calls");
                }
            }
        }

        private boolean matchesId(long callId, CallItem call) {
            return call.getId() == callId;
        }
    };

    public static ListenLaterCallsFragment newInstance() {
        return new ListenLaterCallsFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calls_screen_listen_later_calls, container, false );

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_listen_later_calls);
        swipeRefreshLayout.setColorSchemeColors(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null),
                ResourcesCompat.getColor(getResources(), R.color.colorAccent, null));
        swipeRefreshLayout.setOnRefreshListener(this::onRefreshRequested);
        // Shows the spinner before any data arrives. A non-cached result or an error in loadCalls
        // stops it.
        swipeRefreshLayout.setRefreshing(true);

        recyclerView = view.findViewById(R.id.recycler_view_listen_later_calls);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        // The fragment serves as both the lifecycle owner for rows and their action listener.
        adapter = new CallsListAdapter(getContext(), this, this);
        recyclerView.setAdapter(adapter);
        // The decoration reads header ids and text from the adapter to draw date sections of the
        // given pixel height.
        SectionHeaderDecoration headerDecoration = new SectionHeaderDecoration(
                getResources().getDimensionPixelSize(R.dimen.recycler_section_header_height), true, adapter);
        recyclerView.addItemDecoration(headerDecoration);

        requestInfoView = view.findViewById(R.id.request_info_listen_later_calls);

        // Registered on the application context and removed again in onDestroyView, because its
        // callback touches the adapter.
        LocalBroadcastManager.getInstance(GongApplication.getContext()).registerReceiver(callUpdatedReceiver, new IntentFilter(Broadcasts.ACTION_CALL_UPDATED));

        return view;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both receivers are removed together with the view, since their callbacks use the adapter
        // and views created in onCreateView.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshReceiver);
        LocalBroadcastManager.getInstance(GongApplication.getContext()).unregisterReceiver(callUpdatedReceiver);
    }

    /**
     * Opens the call screen for any tapped row, passing the id, title and opportunity amount. The
     * tap is logged with its position and the current network connection flag under the offline
     * property.
     */
    @Override
    public void onItemClicked(CallItem item, int position) {
        CallInfo.CallInfoBuilder builder = new CallInfo.CallInfoBuilder(item.getId());
        builder.withTitle(item.getTitle());
        builder.withOpportunityAmount(item.getOpportunityAmount());
        CallScreenActivity.start(getActivity(), builder.build());
        AnalyticsManager.getInstance().trackItemEventAtPositionWithParam(
                CallsScreenEvent.CALL_SELECTED,
                CallScopeValue.LISTEN_LATER_CALL,
                position,
                CommentModerationProperty.IS_OFFLINE,
                AppUtils.isNetworkConnected(getContext())
        );
    }

    @Override
    public void onDownloadAction(CallDownloadProgressView.CallDownloadAction action, CallItem item, int position) {
        // REMOVE and ERROR both end in removeFromListenLater, but only REMOVE is tracked. Every
        // other action, adding included, is only logged.
        switch (action) {
            case REMOVE: {
                AnalyticsManager.getInstance().trackItemEventAtPositionWithParam(
                        ListenLaterEvent.LISTEN_LATER_REMOVE_CLICKED,
                        CallScopeValue.LISTEN_LATER_CALL,
                        position,
                        DownloadProperty.SCREEN_NAME,
                        CallsScreenEvent.CALL_SELECTED.getEventName()
                );
            }
            // falls through: a removal also takes the call out of listen later
            case ERROR: {
                CallDownloadManager.getInstance().removeFromListenLater(item, "listen_later_call_list_item");
                break;
            }
            default: {
                AppLog.debug("Got " + action);
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsManager.getInstance().screen(this.getClass());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The first load runs before the receiver is registered, so broadcasts sent in that gap
        // are not received.
        loadCalls();
        registerReceiver();
    }

}
