/*
 * Shows recent calls for one scope (my, team or company) in a pull-to-refresh list with date
 * headers. The scope comes from the arguments set by newInstance and is read in onViewCreated; the
 * no-data text is then chosen, calls are loaded and receivers registered. Each server result is
 * filtered to the allowed call states before it is submitted. Broadcasts either reload the whole
 * list or redraw the row of a matching call. Tapping a completed call opens the call screen, while
 * a recording call leads to a collaborator lookup and a join dialog; download actions start a
 * download or remove a call from listen later.
 */
package app.calls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.analytics2.AnalyticsManager;
import app.analytics2.CallScopeValue;
import app.analytics2.CallsScreenEvent;
import app.analytics2.DownloadProperty;
import app.analytics2.ListenLaterEvent;
import app.network.ActivityErrorListener;
import app.network.ApiCallback;
import app.network.CachedResult;
import app.server.api.ServerApi;
import app.styleable.Broadcasts;
import app.util.AppLog;
import app.util.AppUtils;

import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import zalreto.CallCollaborator;
import zalreto.CallItem;
import zalreto.CallScope;
import zalreto.CallStatus;
import zalreto.MediaType;
import download.CallDownloadManager;
import decoration.SectionHeaderDecoration;

import com.android.volley.VolleyError;
import com.segment.analytics.Properties;

import io.gong.mobileapp.AppModel;
import io.gong.mobileapp.GongApplication;
import io.gong.mobileapp.R;
import io.gong.mobileapp.screens.call.CallInfo;
import io.gong.mobileapp.screens.call.CallScreenActivity;
import io.gong.mobileapp.views.CallDownloadProgressView;
import io.gong.mobileapp.views.CallResultViewHolder;
import io.gong.mobileapp.views.RequestInfoView;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class RecentCallsFragment extends Fragment implements CallResultViewHolder.CallActionListener {
    /**
     * Only calls in these three states are shown. Calls in any other state are dropped in
     * filterByScope and counted in the timing log.
     */
    private final Set<CallStatus> allowedStates = EnumSet.of(CallStatus.COMPLETED, CallStatus.ANALYZING, CallStatus.RECORDING);
    private SwipeRefreshLayout swipeRefreshLayout;
    private CallListAdapter adapter;
    private RecyclerView recyclerView;
    private RequestInfoView requestInfoView;
    private CallRemovedReceiver removedReceiver;
    /**
     * Null until onViewCreated reads it from the arguments. getEventScope, the log text and
     * onResume all depend on it.
     */
    private CallScope scope;

    /**
     * The scope is stored in the arguments bundle under call_scope, so a recreated fragment gets
     * it back. onViewCreated reads the same key.
     */
    public static RecentCallsFragment newInstance(CallScope scope) {
        Bundle arguments = new Bundle();
        arguments.putSerializable("call_scope", scope);
        RecentCallsFragment callsFragment = new RecentCallsFragment();
        callsFragment.setArguments(arguments);
        return callsFragment;
    }

    /**
     * Maps the scope to its analytics value. Any scope other than MY, TEAM or COMPANY throws.
     */
    private CallScopeValue getEventScope() {
        switch (scope) {
            case MY: return CallScopeValue.MY_CALL;
            case TEAM: return CallScopeValue.TEAM_CALL;
            case COMPANY: return CallScopeValue.COMPANY_CALL;
            default: throw new IllegalStateException("Unsupported scope: " + scope);
        }
    }

    /**
     * Flags the matching listed call with a listen override and redraws its row through
     * refreshCall. An id of 0, the default when the extra is absent, is ignored, and an id not in
     * the list is only logged.
     */
    final private BroadcastReceiver callUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long callId = intent.getLongExtra(Broadcasts.EXTRA_CALL_ID, 0);

            if (callId != 0) {
                final CallItem updatedCallItem = adapter.getCurrentList().stream().
                        filter(call -> matchesId(callId, call)).
                        findAny().
                        orElse(null);
                if (updatedCallItem != null) {
                    updatedCallItem.setListenOverride(true);
                    refreshCall(updatedCallItem);
                } else {
                    AppLog.error("Failed to find updated CallItem in recent calls");
                }
            }
        }

        private boolean matchesId(long callId, CallItem call) {
            return call.getId() == callId;
        }
    };

    private void onRefreshRequested() {
        AppLog.debug("User pulled to refresh " + scope + " calls");
        AnalyticsManager.getInstance().trackItemEvent(CallsScreenEvent.PULL_TO_REFRESH, getEventScope());
        loadCalls();
    }

    private void loadCalls() {
        ActivityErrorListener<CachedResult<List<CallItem>>> callback = new ActivityErrorListener<CachedResult<List<CallItem>>>(getActivity()) {
            @Override
            protected void handleError(VolleyError error, boolean cachedResultDelivered) {
                swipeRefreshLayout.setRefreshing(false);
                if (adapter.getCurrentList().isEmpty()) {
                    requestInfoView.setRequestStatus((RequestInfoView.RequestStatus.ERROR));
                    recyclerView.setVisibility(View.INVISIBLE);
                } else {
                    AppUtils.showNetworkErrorToast(RecentCallsFragment.this.getActivity());
                }
            }

            @Override
            protected void onSuccess(CachedResult<List<CallItem>> itemsCached, boolean cached) {
                long currTime = System.nanoTime();

                List<CallItem> items = itemsCached.getValue();
                // Filtering runs on every delivery, cached or fresh, so the adapter only ever
                // receives calls in the allowed states.
                List<CallItem> filtered = filterByScope(items);
                recyclerView.setVisibility(View.VISIBLE);
                adapter.submitList(filtered);
                if (!itemsCached.isCached()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                // The status is judged on the filtered list. A response containing only calls
                // outside the allowed states therefore shows the no-data message.
                requestInfoView.setRequestStatus(filtered.isEmpty() ? RequestInfoView.RequestStatus.NO_DATA : RequestInfoView.RequestStatus.OK);
                String source = itemsCached.isCached() ? "cache" : "server";
                // For example, 12 calls received with 2 in disallowed states logs "Got 12 ... (2
                // filtered)". When nothing is dropped, the suffix is empty.
                int filteredCount = (items.size() - filtered.size());
                String filteredText = filteredCount > 0 ? (" (" + filteredCount + " filtered)") : "" ;
                AppLog.logTiming("Got " + items.size() + " " + scope + " calls from " + source + filteredText, currTime);
            }
        };
        // The same callback handles both success and errors.
        ServerApi.getInstance().getRecentCalls(scope, callback);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calls_screen_recent_calls, container, false );

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_recent_calls);
        swipeRefreshLayout.setColorSchemeColors(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null),
                ResourcesCompat.getColor(getResources(), R.color.colorAccent, null));
        swipeRefreshLayout.setOnRefreshListener(this::onRefreshRequested);
        swipeRefreshLayout.setRefreshing(true);

        recyclerView = view.findViewById(R.id.recycler_view_recent_calls);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        // requireContext throws if the fragment is not attached, instead of handing a null context
        // to the adapter.
        adapter = new CallListAdapter(requireContext(), this, this);
        recyclerView.setAdapter(adapter);
        SectionHeaderDecoration headerDecoration = new SectionHeaderDecoration(
                getResources().getDimensionPixelSize(R.dimen.recycler_section_header_height), true, adapter);
        recyclerView.addItemDecoration(headerDecoration);

        requestInfoView = view.findViewById(R.id.request_info_recent_calls);

        // Registered on the application context and removed again in onDestroyView.
        LocalBroadcastManager.getInstance(GongApplication.getContext()).registerReceiver(callUpdatedReceiver, new IntentFilter(Broadcasts.ACTION_CALL_UPDATED));

        return view;
    }

    private List<CallItem> filterByScope(List<CallItem> items) {
        return items.stream().filter(item -> isAllowed(item)).collect(Collectors.toList());
    }

    private boolean isAllowed(CallItem item) {
        return allowedStates.contains(item.getStatus());
    }

    /**
     * Looks up the call's index by id in a copy of the current list and redraws that row without
     * changing the list. A call that is not shown is only logged. Both updated-call and
     * listen-later removal broadcasts end up here.
     */
    private void refreshCall(final CallItem item) {
        List<CallItem> updatedSet = new ArrayList<>(adapter.getCurrentList());
        Optional<CallItem> match = updatedSet.stream().filter(x -> isSameCall(item, x)).findFirst();
        if (match.isPresent()) {
            int pos = updatedSet.indexOf(match.get());
            adapter.notifyItemChanged(pos);
        } else {
            AppLog.warn("Failed to find call item to refresh: " + item);
        }
    }

    private static boolean isSameCall(CallItem item, CallItem currItem) {
        return (currItem.getId() == item.getId());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both receivers are unregistered together with the view, since their callbacks touch the
        // adapter.
        LocalBroadcastManager.getInstance(GongApplication.getContext()).unregisterReceiver(removedReceiver);
        LocalBroadcastManager.getInstance(GongApplication.getContext()).unregisterReceiver(callUpdatedReceiver);
    }

    /**
     * Listens for listen-later removals and full refreshes, using the application context like the
     * removal in onDestroyView.
     */
    private void registerReceivers() {
        removedReceiver = new CallRemovedReceiver();
        IntentFilter callFilter = new IntentFilter(Broadcasts.ACTION_LISTEN_LATER_REMOVE);
        callFilter.addAction(Broadcasts.ACTION_LISTEN_LATER_REMOVE);
        callFilter.addAction(Broadcasts.ACTION_REFRESH_CALLS);
        LocalBroadcastManager.getInstance(GongApplication.getContext()).registerReceiver(removedReceiver, callFilter);
    }

    private void trackCallAction(ListenLaterEvent listenLaterEvent, int position) {
        AnalyticsManager.getInstance().trackItemEventAtPositionWithParam(listenLaterEvent, getEventScope(), position,
                DownloadProperty.SCREEN_NAME, CallsScreenEvent.CALL_SELECTED.getEventName());
    }

    /** BroadcastReceiver used for refreshing list simply or refreshing a single CallItem. */
    final class CallRemovedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String sender = intent.getStringExtra(Broadcasts.EXTRA_TRIGGER);

            // A removal only redraws the affected row. Every other action reloads the whole list
            // from the server.
            if (Broadcasts.ACTION_LISTEN_LATER_REMOVE.equals(intent.getAction())) {
                AppLog.debug("Got call removed broadcast from " + sender);
                CallItem removedItem = (CallItem)intent.getSerializableExtra(Broadcasts.EXTRA_CALL_ITEM);
                if (removedItem != null) {
                    refreshCall(removedItem);
                } else {
                    AppLog.error("Failed to deserialize CallItem from Intent :(");
                }
            } else {
                AppLog.debug("Refreshing calls for " + scope + " scope...");
                loadCalls();
            }
        }
    }

    /**
     * Sets the empty-state title and subtitle for the scope. Any other scope leaves them
     * unchanged.
     */
    private void setNoDataMessages(CallScope scope) {
        switch (scope) {
            case MY:
                requestInfoView.setNoDataTitle(R.string.calls_screen_my_calls_no_data_title);
                requestInfoView.setNoDataSubTitle(R.string.calls_screen_my_calls_no_data_subtitle);
                break;
            case TEAM:
                requestInfoView.setNoDataTitle(R.string.calls_screen_team_calls_no_data_title);
                requestInfoView.setNoDataSubTitle(R.string.calls_screen_team_calls_no_data_subtitle);
                break;
            case COMPANY:
                requestInfoView.setNoDataTitle(R.string.calls_screen_company_calls_no_data_title);
                requestInfoView.setNoDataSubTitle(R.string.calls_screen_company_calls_no_data_subtitle);
                break;
        }
    }

    @Override
    public void onItemClicked(CallItem item, int position) {
        // Analyzing calls, and calls in any other state, are listed but do nothing when tapped.
        // Only completed and recording calls go further.
        if (item.getStatus() != CallStatus.COMPLETED && item.getStatus() != CallStatus.RECORDING) {
            AppLog.debug("Ignoring click on non-completed call: " + item);
            return;
        }

        AnalyticsManager.getInstance().trackItemEventAtPosition(
                CallsScreenEvent.CALL_SELECTED,
                getEventScope(),
                position
        );

        // A recording call is not opened. Its collaborators are fetched to choose the dialog
        // message, and confirming the dialog opens the call's join URL.
        if (item.getStatus() == CallStatus.RECORDING) {
            ApiCallback<CachedResult<List<CallCollaborator>>> callback = new ApiCallback<CachedResult<List<CallCollaborator>>>() {
                @Override
                protected void onError(VolleyError error, boolean cachedResultDelivered, boolean isAuthError) {
                    // Both outcomes rebind the tapped row at the position captured when it was
                    // clicked.
                    adapter.notifyItemChanged(position);
                    AppLog.warn("Failed to load call collaborators from server: " + error);
                    // The fragment may have been detached while the request ran, so the context is
                    // checked before any UI is shown.
                    if (RecentCallsFragment.this.getContext() != null) {
                        AppUtils.showNetworkErrorToast(RecentCallsFragment.this.getContext());
                    }
                }

                @Override
                protected void onSuccess(CachedResult<List<CallCollaborator>> itemsCached, boolean cached) {
                    adapter.notifyItemChanged(position);
                    // True if any collaborator's user id equals the signed-in user's id. This only
                    // changes the dialog message; joining is offered either way.
                    boolean isUserCollaborator = itemsCached.getValue().stream().anyMatch(collaborator -> isCurrentUser(collaborator));

                    if (RecentCallsFragment.this.getContext() != null) {
                        new AlertDialog.Builder(RecentCallsFragment.this.getContext(), R.style.AlertDialogStyle)
                                .setTitle(R.string.calls_screen_join_call)
                                .setMessage(isUserCollaborator ?
                                        R.string.calls_screen_join_call_message :
                                        R.string.calls_screen_non_collaborator_join_call_message)
                                .setPositiveButton(R.string.join, (dialog, id) -> onJoinConfirmed(item, dialog, id))
                                .setNegativeButton(R.string.cancel, null)
                                .show();
                    }
                }

                private static boolean isCurrentUser(CallCollaborator collaborator) {
                    return collaborator.getUserId().equals(AppModel.getInstance().getUser().getId());
                }

                private void onJoinConfirmed(CallItem item, DialogInterface dialog, int id) {
                    AppUtils.openUrlString(RecentCallsFragment.this.getContext(), item.getJoinUrl());
                }
            };

            ServerApi.getInstance().getCallCollaborators(item.getId(), callback, callback);
        } else {
            // Completed calls open the call screen with the id, title and opportunity amount.
            CallInfo.CallInfoBuilder builder = new CallInfo.CallInfoBuilder(item.getId());
            builder.withTitle(item.getTitle());
            builder.withOpportunityAmount(item.getOpportunityAmount());
            CallScreenActivity.start(getActivity(), builder.build());
        }
    }

    @Override
    public void onDownloadAction(CallDownloadProgressView.CallDownloadAction action, CallItem item, int position) {
        // ADD starts an audio download and tracks the click. REMOVE tracks the click and then
        // shares ERROR's removal from listen later. Other actions are only logged.
        switch (action) {
            case ADD: {
                CallDownloadManager.getInstance().startDownload(item, MediaType.AUDIO, "recent_calls_list_item");
                trackCallAction(ListenLaterEvent.LISTEN_LATER_ADD_CLICKED, position);
                break;
            }

            case REMOVE: {
                trackCallAction(ListenLaterEvent.LISTEN_LATER_REMOVE_CLICKED, position);
            }
            // falls through: a removal also takes the call out of listen later

            case ERROR: {
                CallDownloadManager.getInstance().removeFromListenLater(item, "recent_calls_list_item");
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
        // Screen tracking includes the scope in lower case, so MY is sent as my.
        Properties props = new Properties();
        props.put("scope", scope.toString().toLowerCase());
        AnalyticsManager.getInstance().screenWithProperties(this.getClass(), props);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // This must come first here, since every following step reads scope. The arguments must be
        // non-null, which holds when the fragment is built through newInstance.
        scope = (CallScope) getArguments().get("call_scope");
        setNoDataMessages(scope);
        loadCalls();
        registerReceivers();
    }

}
