/*
 * Runs a deals screen: a spinner of deal boards, a headline with totals, and a swipe-to-refresh
 * list of deals whose first row is a copy of the current sort and filter overrides. onCreateView
 * builds the views and checks permissions; if a check fails it shows a status and sets
 * dealsUnsupported, which makes onResume and the options menu skip all loading. Otherwise onResume
 * reads any pending deep link, then loadBoards fills the spinner, and each board selection calls
 * loadDeals, whose results flow through applyDeals into the adapter and totals. sortAndFilter is
 * shared state that is read from preferences, replaced by the server's overrides, reset on board
 * switches and edited by the filter activity result.
 */
package io.gong.mobileapp.screens.deals;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.deeplink.BoardLinkParams;
import app.deeplink.DeepLinkManager;

import app.util.AppLog;
import app.util.AppUtils;
import app.util.PreferencesCache;

import adapters.BoardSpinnerAdapter;

import com.android.volley.VolleyError;
import com.google.android.material.appbar.AppBarLayout;

import app.server.api.ServerApi;

import app.network.ActivityErrorListener;
import app.network.CachedResult;

import io.gong.mobileapp.AppModel;
import io.gong.mobileapp.R;
import io.gong.mobileapp.model.user.ExtendedUserDetails;
import io.gong.mobileapp.model.user.LicensedFeature;
import io.gong.mobileapp.model.user.UserPermission;
import io.gong.mobileapp.screens.account.AccountDetails;
import io.gong.mobileapp.views.RequestInfoView;
import io.gong.mobileapp.views.RequestInfoView.RequestStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import dealmodel.BoardDetails;
import deals.BoardOverrides;
import dealmodel.BoardTotals;
import board.DealItem;
import deals.DealOwner;
import deals.DealStatus;
import dealmodel.Board;

import app.styleable.Broadcasts;

import app.analytics2.AnalyticsManager;
import app.analytics2.DealsPageEvent;
import app.analytics2.DealsProperty;

public class DealsFragment extends Fragment implements DealsAdapter.OnDealActionListener {

    private View headlineLayout;
    private Button adjustFiltersButton;
    private RequestInfoView requestInfoView;
    private Spinner boardSpinner;
    private RecyclerView dealsRecyclerView;
    private TextView totalNumberView;
    private TextView totalValueView;
    private SwipeRefreshLayout swipeRefresh;
    private Toolbar toolbar;
    private AppBarLayout appBarLayout;
    /**
     * Set only when checkPermissions blocks the screen; from then on onResume returns early and
     * onPrepareOptionsMenu hides sort and filter.
     */
    private boolean dealsUnsupported;
    private DealsAdapter dealsAdapter;
    /**
     * Loaded lazily by getOrCreateSortAndFilter, replaced by the board's overrides in applyDeals,
     * and reset to owner-only on a board switch; the sort sheet receives this same instance.
     */
    private BoardOverrides sortAndFilter;
    /**
     * Non-null only between handleDeepLink and the next loadDeals call; while set, board
     * selections are not saved to preferences and loadBoards rebuilds the spinner adapter.
     */
    private BoardLinkParams deepLink;
    /**
     * Null until the first board details arrive and again after a board switch; sort, filter, deal
     * click and help click all check it before acting.
     */
    private BoardDetails boardDetails;
    private RefreshReceiver refreshReceiver;

    public static DealsFragment newInstance() {
        DealsFragment fragment = new DealsFragment();
        return fragment;
    }

    /**
     * Returns false so the touch is not consumed and the spinner still opens its dropdown; the
     * only effect is the analytics event.
     */
    private static boolean onBoardSpinnerTouch(View v, MotionEvent event) {
        AnalyticsManager.getInstance().trackEvent(DealsPageEvent.DEAL_SCREEN_BOARDS_LIST);
        return false;
    }

    /**
     * Chooses the board in priority order: the deep link's board id, then the last saved board id,
     * then index 0, with -1 meaning none in the first two. When a wanted id is not in the adapter,
     * selectBoard leaves the spinner's selection as it is. The position checks only gate the logs,
     * since the spinner reports a negative position when nothing is selected.
     */
    private void selectInitialBoard() {
        long deepLinkBoardId = getDeepLinkBoardId();
        if (deepLinkBoardId != -1) {
            selectBoard(deepLinkBoardId);
            if (boardSpinner.getSelectedItemPosition() >= 0) {
                AppLog.debug("Deep-linking to selected board at index " + boardSpinner.getSelectedItemPosition());
            }
        } else {
            long lastSelectedBoardId = PreferencesCache.getInstance().getDealsSelectedBoardId();
            if (lastSelectedBoardId != -1) {
                selectBoard(lastSelectedBoardId);
                int indexOfSelectedBoard = boardSpinner.getSelectedItemPosition();
                if (indexOfSelectedBoard >= 0) {
                    AppLog.debug("Automatically selected last selected deal board at index " + indexOfSelectedBoard);
                }
            } else {
                AppLog.debug("Showing deal boards for the first time - auto-selecting the first board...");
                boardSpinner.setSelection(0);
            }
        }
    }

    /**
     * Returns the cached instance, else the overrides saved in preferences, else new overrides
     * owned by the current user with the user's team-manager flag. The new-overrides path reads
     * the user without a null check; onCreateView only reaches the loading code after
     * checkPermissions found a user.
     */
    private BoardOverrides getOrCreateSortAndFilter() {
        if (sortAndFilter == null) {
            sortAndFilter = PreferencesCache.getInstance().getDealBoardOverrides();
            if (sortAndFilter == null) {
                AppLog.debug("Creating sort and filter overrides for the first time...");
                sortAndFilter = new BoardOverrides();
                ExtendedUserDetails user = AppModel.getInstance().getUser();
                DealOwner dealOwner = new DealOwner(user.getId(), user.isTeamManager());
                sortAndFilter.setOwner(dealOwner);
            } else {
                AppLog.debug("Successfully loaded sort and filter overrides from cache");
            }
        }

        return sortAndFilter;
    }

    /**
     * Builds the display list as the board's deals with a clone of the overrides inserted at index
     * 0, so the adapter's first row is the filter header. For example, 3 deals give a list of 4,
     * while 0 deals give a list of 1, which isFewDeals treats as no data and shows the
     * adjust-filters button. Totals are computed after sortAndFilter takes the server's overrides,
     * so they follow the statuses the server applied. A cached result followed by a server result
     * runs this twice.
     */
    private void applyDeals(CachedResult<BoardDetails> cachedBoardDetails, long start) {
        this.boardDetails = cachedBoardDetails.getValue();
        sortAndFilter = boardDetails.getOverrides();
        dealsAdapter.setSortFields(boardDetails.getSortOptions());
        updateTotals();

        List<DealItem> dealsForDisplay = new ArrayList<>();
        dealsForDisplay.addAll(boardDetails.getDeals());
        AppLog.logTiming("Got " + dealsForDisplay.size() + "" +
                " deals(from cache=" + cachedBoardDetails.isCached() + ")", start);

        // The clone keeps later in-place changes to sortAndFilter, such as those from
        // onActivityResult, from altering the item already handed to the adapter.
        dealsForDisplay.add(0, (BoardOverrides) sortAndFilter.clone());
        dealsAdapter.submitList(dealsForDisplay);

        if (isFewDeals(dealsForDisplay)) {
            requestInfoView.setRequestStatus(RequestStatus.NO_DATA);
            adjustFiltersButton.setVisibility(View.VISIBLE);
        } else {
            requestInfoView.setRequestStatus(RequestStatus.OK);
        }
    }

    /**
     * Acts only when the pending path is exactly "/deals". The query JSON is read before parsing
     * and kept on the parsed params for getDeepLinkQuery. A workspace id of 0 means the link names
     * no workspace, so no switch happens; an unparsable link shows a toast and leaves deepLink
     * null.
     */
    private void handleDeepLink() {
        if ("/deals".equals(DeepLinkManager.getInstance().getPendingPath())) {
            String queryParamsJson = DeepLinkManager.getInstance().getPendingJson();
            deepLink = DeepLinkManager.getInstance().parsePendingLink(BoardLinkParams.class);
            if (deepLink != null) {
                deepLink.setQueryParamsJson(queryParamsJson);
                if (deepLink.getWorkspaceId() != 0) {
                    AppModel.getInstance().switchWorkspace(deepLink.getWorkspaceId());
                }
            } else {
                Toast.makeText(getActivity(), "Invalid link to deals", Toast.LENGTH_LONG).show();
                AppLog.error("Failed to open deals screen via deeplink");
            }
        }
    }

    private void onAdjustFiltersClick(View view) {
        AnalyticsManager.getInstance().trackEvent(DealsPageEvent.DEALS_ADJUST_FILTERS_BUTTON);
        openFilters();
    }

    /**
     * Requests the boards, passing the deep link's workspace id or -1. Success and error can each
     * be delivered after a cached result, so both paths are written to run more than once.
     */
    private void loadBoards() {
        long start = System.nanoTime();
        ServerApi.getInstance().getBoards(getPendingBoardId(), new ActivityErrorListener<CachedResult<List<Board>>>(getActivity()) {
            @Override
            protected void handleError(VolleyError error, boolean cachedResultDelivered) {
                // With no boards shown, the error replaces the screen with the error status; with
                // boards already present, it only reapplies the initial board choice.
                if (boardSpinner.getAdapter() == null || boardSpinner.getAdapter().isEmpty()) {
                    showRequestStatus(RequestStatus.ERROR);
                } else {
                    DealsFragment.this.selectInitialBoard();
                }
            }

            @Override
            protected void onSuccess(CachedResult<List<Board>> response, boolean isFromCache) {
                List<Board> boards = response.getValue();

                boardSpinner.setVisibility(View.VISIBLE);
                // Lists of 12 or fewer boards get a 50dp dropdown offset; longer lists keep the
                // default.
                if (boards.size() <= 12) {
                    boardSpinner.setDropDownVerticalOffset(AppUtils.dpToPx(50));
                }

                String source = response.isCached() ? "cache" : "server";
                AppLog.logTiming("Got " + boards.size() + " boards from " + source, start);

                if (boards.isEmpty()) {
                    showNoData();
                    return;
                }

                // If adapter wasn't assigned yet, let's do it now.
                if (boardSpinner.getAdapter() == null || deepLink != null) {
                    boardSpinner.setAdapter(new BoardSpinnerAdapter(boardSpinner, boards));
                    selectInitialBoard();
                } else {
                    ((BoardSpinnerAdapter) boardSpinner.getAdapter()).setBoards(boards);
                }
            }
        });
    }

    /**
     * Reacts to the local ACTION_REFRESH_DEALS broadcast by reloading the boards; deals reload
     * only if that leads to a new board selection.
     */
    final class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.debug("Refreshing deals...");
            loadBoards();
        }
    }

    /**
     * Called only at the end of a successful onCreateView and paired with the unregister in
     * onDestroyView.
     */
    private void registerRefreshReceiver() {
        refreshReceiver = new RefreshReceiver();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(refreshReceiver, new IntentFilter(Broadcasts.ACTION_REFRESH_DEALS));
    }

    private void selectBoard(long boardId) {
        // The adapter reports a negative index for an id it does not contain.
        int boardIndex = ((BoardSpinnerAdapter) boardSpinner.getAdapter()).getPositionOf(boardId);
        if (boardIndex >= 0) {
            boardSpinner.setSelection(boardIndex);
        } else {
            AppLog.warn("Requested board id not found - defaulting board selection to index 0");
        }
    }

    /**
     * Used for blocking states: hides the spinner and headline and disables pull-to-refresh, so
     * only the status view remains usable.
     */
    private void showRequestStatus(RequestStatus rs) {
        boardSpinner.setVisibility(View.INVISIBLE);
        swipeRefresh.setEnabled(false);
        requestInfoView.setRequestStatus(rs);
        headlineLayout.setVisibility(View.GONE);
        adjustFiltersButton.setVisibility(View.GONE);
    }

    private void openFilters() {
        // Request code 1000 is the value onActivityResult matches on; the activity receives the
        // current owner, close period, statuses and board id. The menu path checks boardDetails
        // first, and the adjust button appears only after applyDeals has set it.
        DealsSortAndFilterActivity.start(getActivity(), this, 1000, sortAndFilter.getOwner(), sortAndFilter.getClosePeriod(), boardDetails.getBoardId(), sortAndFilter.getStatuses());
    }

    /**
     * Unlike showRequestStatus, leaves the spinner and refresh state unchanged.
     */
    private void showNoData() {
        requestInfoView.setRequestStatus(RequestStatus.NO_DATA);
        headlineLayout.setVisibility(View.GONE);
    }

    /**
     * Adds up the count and value of each status selected in the filter. For example, with OPEN
     * and WON selected, open totals of 5 deals worth 1000 and won totals of 2 worth 300 give 7 and
     * 1300, formatted with the company's currency format. Statuses other than OPEN, WON and LOST
     * add nothing, and an empty status set shows 0.
     */
    private void updateTotals() {
        headlineLayout.setVisibility(View.VISIBLE);
        BoardTotals totals = boardDetails.getTotals();
        float totalValue = 0;
        int totalNumber = 0;

        for (DealStatus status : sortAndFilter.getStatuses()) {
            switch (status) {
                case OPEN:
                    totalValue += totals.getOpenValue();
                    totalNumber += totals.getOpenCount();
                    break;
                case WON:
                    totalValue += totals.getWonValue();
                    totalNumber += totals.getWonCount();
                    break;
                case LOST:
                    totalValue += totals.getLostValue();
                    totalNumber += totals.getLostCount();
                    break;
                default:
                    break;
            }
        }

        totalNumberView.setText(String.valueOf(totalNumber));
        totalValueView.setText(AppModel.getInstance().getCompanySettings().getCurrencyFormat().format(totalValue));
    }

    /**
     * Returns null when deals may be shown, otherwise the status to display. Checks run in order:
     * view permission, where a missing user also fails, then the licensed feature, then a
     * connected CRM integration. The CRM check is skipped when company settings are null, and its
     * failure reuses NO_PERMISSION after swapping in the CRM title and subtitle.
     */
    private RequestStatus checkPermissions() {
        ExtendedUserDetails user = AppModel.getInstance().getUser();
        if (user == null || !user.hasPermission(UserPermission.VIEW_DEALS_PERMISSION)) {
            AppLog.warn("User has no permissions to view the deals page");
            return RequestStatus.NO_PERMISSION;
        }

        if (!user.hasFeature(LicensedFeature.DEALS)) {
            AppLog.warn("User is not allowed by Nimbusly to view the deals page");
            return RequestStatus.NO_LICENSE;
        }

        if (AppModel.getInstance().getCompanySettings() != null
                && !AppModel.getInstance().getCompanySettings().getCrmIntegration().isConnected()) {
            AppLog.warn("User's company has no CRM integration");
            requestInfoView.setNoPermissionTitle(R.string.no_crm_title);
            requestInfoView.setNoPermissionSubTitle(R.string.no_crm_subtitle);
            return RequestStatus.NO_PERMISSION;
        }

        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result of the filter activity started by openFilters with data
        // attached counts; a cancel leaves the filters untouched.
        boolean filtersUpdated = (requestCode == 1000) &&
                (resultCode == Activity.RESULT_OK) && (data != null);

        if (filtersUpdated) {
            BoardOverrides.ClosePeriod closeDate = (BoardOverrides.ClosePeriod) data.getSerializableExtra(DealsSortAndFilterActivity.EXTRA_CLOSE_DATE);
            DealOwner dealOwner = (DealOwner) data.getSerializableExtra(DealsSortAndFilterActivity.EXTRA_DEAL_OWNER);
            Set<DealStatus> dealStatuses = (Set<DealStatus>) data.getSerializableExtra(DealsSortAndFilterActivity.EXTRA_STATUS);
            // All three values are replaced together, even ones the user did not change, and are
            // persisted before the reload, which getOrCreateSortAndFilter then returns unchanged.
            sortAndFilter.setOwner(dealOwner);
            sortAndFilter.setClosePeriod(closeDate);
            sortAndFilter.setStatuses(dealStatuses);

            // Persist the updated settings
            PreferencesCache.getInstance().setDealBoardOverrides(sortAndFilter);
            loadDeals();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for the framework to call onCreateOptionsMenu and onPrepareOptionsMenu on this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items added earlier so the menu holds only the deals actions.
        menu.clear();
        inflater.inflate(R.menu.deals_screen_menu, menu);
    }

    /**
     * Called on board selection, pull-to-refresh and a filter result, and requires a selected
     * board in the spinner. It sends the deep link's workspace id, the selected board, the current
     * overrides and the deep link query.
     */
    void loadDeals() {
        final long start = System.nanoTime();

        adjustFiltersButton.setVisibility(View.GONE);
        swipeRefresh.setEnabled(true);
        swipeRefresh.setRefreshing(true);
        long selectedBoardId = ((Board) boardSpinner.getSelectedItem()).getId();
        ServerApi.getInstance().getBoardDetails(getPendingBoardId(), selectedBoardId, getOrCreateSortAndFilter(),
                getDeepLinkQuery(), new ActivityErrorListener<CachedResult<BoardDetails>>(getActivity()) {
                    @Override
                    protected void handleError(VolleyError error, boolean cachedResultDelivered) {
                        swipeRefresh.setRefreshing(false);
                        // Before the first load or after a board switch, the list holds at most
                        // the header, so a failure replaces the screen; with deals already shown,
                        // only a toast appears and the old list stays.
                        if (DealsFragment.this.isFewDeals(dealsAdapter.getCurrentList())) {
                            showRequestStatus(RequestStatus.ERROR);
                        } else {
                            AppUtils.showNetworkErrorToast(DealsFragment.this.getActivity());
                        }
                    }

                    @Override
                    protected void onSuccess(CachedResult<BoardDetails> response, boolean isFromCache) {
                        // A cached result is shown at once but the refresh indicator keeps running
                        // until the server's answer arrives.
                        if (!response.isCached()) {
                            swipeRefresh.setRefreshing(false);
                        }

                        DealsFragment.this.applyDeals(response, start);
                    }
                });

        // Cleared right after the request is built so the link's board, workspace and query are
        // used only once; later selections are saved to preferences again.
        deepLink = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_deals, container, false);

        toolbar = v.findViewById(R.id.deals_toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        appBarLayout = v.findViewById(R.id.app_bar_layout_deals);

        boardSpinner = v.findViewById(R.id.spinner_deal_boards);
        adjustFiltersButton = v.findViewById(R.id.button_deal_adjust_filters);
        adjustFiltersButton.setOnClickListener(view -> onAdjustFiltersClick(view));
        headlineLayout = v.findViewById(R.id.relative_layout_deal_headline);
        requestInfoView = v.findViewById(R.id.request_info_deals);

        swipeRefresh = v.findViewById(R.id.swipe_refresh_deals);
        swipeRefresh.setColorSchemeColors(
                ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null),
                ResourcesCompat.getColor(getResources(), R.color.colorAccent, null));
        swipeRefresh.setOnRefreshListener(this::loadDeals);
        swipeRefresh.setRefreshing(true);

        // Runs after the swipe refresh is set up but before the spinner listeners, adapter and
        // receiver are attached, so a blocked screen never loads boards or deals.
        RequestStatus blockingError = checkPermissions();
        if (blockingError != null) {
            showRequestStatus(blockingError);
            dealsUnsupported = true;
            return v;
        }

        boardSpinner.setOnTouchListener(DealsFragment::onBoardSpinnerTouch);
        boardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View view, int position, long l) {
                Board board = (Board) parentView.getItemAtPosition(position);
                AppLog.debug("Board Selected: " + board);

                // A deep-linked board is not remembered as the user's own choice.
                if (null == deepLink) {
                    PreferencesCache.getInstance().setDealsSelectedBoardId(board.getId());
                }

                AnalyticsManager.getInstance()
                        .trackEventWithTwoParams(DealsPageEvent.DEALS_BOARD_SELECTED, DealsProperty.BOARD_POSITION_IN_LIST, position,
                                DealsProperty.BOARD_ID, board.getId());

                // boardDetails is non-null only after an earlier load, so the first selection
                // keeps the overrides from preferences, while later switches keep just the owner
                // filter and persist that reset.
                if (boardDetails != null) {
                    // When switching boards, reset the board sort/filter overrides
                    boardDetails = null;
                    DealOwner activeOwnerFilter = sortAndFilter.getOwner();
                    sortAndFilter = new BoardOverrides();
                    sortAndFilter.setOwner(activeOwnerFilter);
                    PreferencesCache.getInstance().setDealBoardOverrides(sortAndFilter);
                }

                // Clears the old board's deals and headline so they are not shown under the new
                // board while it loads.
                dealsAdapter.submitList(new ArrayList<>());
                appBarLayout.setExpanded(true, true);
                headlineLayout.setVisibility(View.GONE);
                DealsFragment.this.loadDeals();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        totalNumberView = v.findViewById(R.id.text_view_deals_total_number);
        totalValueView = v.findViewById(R.id.text_view_deals_total_value);
        dealsRecyclerView = v.findViewById(R.id.recycler_view_search_results);
        dealsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        // Set the item animator's duration to zero
        long animDuration = 0;
        // A change duration of 0 makes updated rows redraw with no change animation.
        RecyclerView.ItemAnimator itemAnimator = (SimpleItemAnimator) dealsRecyclerView.getItemAnimator();
        if (itemAnimator != null) {
            itemAnimator.setChangeDuration(animDuration);
        }

        dealsAdapter = new DealsAdapter(getActivity(), this);
        dealsRecyclerView.setAdapter(dealsAdapter);
        DividerItemDecoration decoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        decoration.setDrawable(AppCompatResources.getDrawable(getActivity(), R.drawable.deals_rv_separator));
        dealsRecyclerView.addItemDecoration(decoration);

        registerRefreshReceiver();

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops refresh broadcasts from reaching a fragment whose views are gone.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Sort tracks its event before checking for data, while filter tracks only when data
        // exists; both return true even when nothing opens.
        if (id == R.id.deals_sort_action) {
            AnalyticsManager.getInstance().trackEvent(DealsPageEvent.DEALS_SORT_MENU_ITEM);
            if (boardDetails != null) {
                // The sheet gets the shared sortAndFilter instance itself, not a copy.
                DealsSortBottomSheet dialog = new DealsSortBottomSheet(sortAndFilter, boardDetails.getSortOptions());
                dialog.show(getChildFragmentManager(), dialog.getTag());

            } else {
                AppLog.warn("User clicked sort menu item but we have no data yet");
            }

            return true;

        } else if (id == R.id.deals_filter_action) {
            if (boardDetails != null) {
                AnalyticsManager.getInstance().trackEvent(DealsPageEvent.DEALS_FILTER_MENU_ITEM);
                openFilters();

            } else {
                AppLog.warn("User clicked filter menu item but we have no data yet");
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The items are looked up and null-checked because the menu may not contain them.
        if (dealsUnsupported) {
            MenuItem sort = menu.findItem(R.id.deals_sort_action);
            if (sort != null) {
                sort.setVisible(false);
            }

            MenuItem filter = menu.findItem(R.id.deals_filter_action);
            if (filter != null) {
                filter.setVisible(false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Onboarding and screen analytics run even when deals are unsupported.
        if (PreferencesCache.getInstance().shouldShowDealsOnBoarding()) {
            DealsOnBoardingActivity.start(getActivity());
        }
        AnalyticsManager.getInstance().screen(getClass());

        if (dealsUnsupported) {
            AppLog.warn("Deals is not supported");
            return;
        }

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        appBarLayout.setExpanded(true, false);

        // Must run before loadBoards so the pending workspace id and board id are in place for the
        // request and the spinner selection.
        handleDeepLink();
        loadBoards();
    }

    @Override
    public void onDealClick(View anchor, AccountDetails account) {
        if (this.boardDetails != null) {
            // The board's activity start date is passed along with the account.
            DealInfoActivity.start(getActivity(), account, boardDetails.getActivityStartDate());
        } else {
            AppLog.error("Can't open deal info activity - board details is null");
        }
    }

    @Override
    public void onFilterHelpClick() {
        if (this.boardDetails != null) {
            AnalyticsManager.getInstance().trackEventWithParam(DealsPageEvent.DEALS_ABOUT_THIS_BOARD, DealsProperty.BOARD_ID, this.boardDetails.getBoardId());
            DealBoardDescriptionActivity.start(getActivity(), boardDetails.getDescription());
        } else {
            AppLog.error("Can't open board description activity - board details is null");
        }
    }

    private String getDeepLinkQuery() {
        return null != deepLink ? deepLink.getQueryParamsJson() : null;
    }

    private long getDeepLinkBoardId() {
        // -1 means no deep-linked board, matching the check in selectInitialBoard.
        return null != deepLink ? deepLink.getBoardId() : -1L;
    }

    private long getPendingBoardId() {
        // Returns the deep link's workspace id, or -1 when there is no link; this value is what
        // loadBoards and loadDeals send to the server.
        return null != deepLink ? deepLink.getWorkspaceId() : -1L;
    }

    private boolean isFewDeals(List<DealItem> deals) {
        // At most one item means no real deals, since index 0 of a loaded list is the overrides
        // header; an empty list before the first load also counts.
        return deals.size() <= 1;
    }

}
