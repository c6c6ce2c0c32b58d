/*
 * Shows paged call results for a search. The search comes from a CompoundSearchSuggestion in the
 * intent or, when none is given, from a persistent query id. onCreate wires a SearchResultsAdapter
 * with dividers and section headers, gets a SearchResultViewModel from a factory built for
 * whichever input is present, and submits each PagingData it emits to the adapter. A load-state
 * listener drives the progress, empty and error views, and once a finished load holds items it
 * sets RESULT_OK with the suggestion. Row callbacks open CallScreenActivity and record analytics,
 * download actions add or remove listen-later downloads, and a local broadcast receiver,
 * registered in onCreate and removed in onDestroy, marks updated calls as listened.
 */
package io.gong.mobileapp.screens.search.results;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DividerItemDecoration;

import com.android.volley.VolleyError;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import app.network.ErrorUtils;
import app.search.results.SearchResultViewModel;
import app.search.results.SearchResultViewModelFactory;
import app.styleable.Broadcasts;
import app.analytics2.DownloadProperty;
import app.analytics2.ListenLaterEvent;
import app.analytics2.SearchResultType;
import app.analytics2.SearchScreenEvent;
import app.analytics2.AnalyticsManager;
import app.util.AppLog;

import zalreto.CallItem;
import zalreto.MediaType;

import download.CallDownloadManager;

import androidx.paging.CombinedLoadStates;
import androidx.paging.LoadState;
import androidx.paging.PagingData;

import io.gong.mobileapp.GongApplication;
import io.gong.mobileapp.R;
import io.gong.mobileapp.model.search.CompoundSearchSuggestion;
import io.gong.mobileapp.model.search.TranscriptHit;
import io.gong.mobileapp.screens.call.CallInfo;
import io.gong.mobileapp.screens.call.CallScreenActivity;
import io.gong.mobileapp.screens.login.SignInActivity;
import io.gong.mobileapp.views.CallDownloadProgressView;
import io.gong.mobileapp.views.CallResultViewHolder;
import io.gong.mobileapp.views.RequestInfoView;

import java.util.List;

import decoration.SectionHeaderDecoration;

public class SearchResultsActivity extends AppCompatActivity implements
    CallResultViewHolder.TranscriptActionListener {

  /**
   * Extra keys are prefixed with the class name. EXTRA_SEARCH_SUGGESTION_KEY carries the
   * suggestion both into this activity and back out in the result intent.
   */
  private static final String EXTRA_PREFIX = SearchResultsActivity.class.getName() + ".";
  private static final String EXTRA_PERSISTENT_QUERY_ID_KEY = EXTRA_PREFIX + "EXTRA_PERSISTENT_QUERY_ID";
  public static final String EXTRA_SEARCH_SUGGESTION_KEY = EXTRA_PREFIX + "EXTRA_SEARCH_SUGGESTION";

  private CompoundSearchSuggestion searchSuggestion;
  private RequestInfoView requestInfoView;
  private RecyclerView recyclerView;

  private final BroadcastReceiver callUpdateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The adapter is looked up on each broadcast rather than held. The receiver is registered
      // only after onCreate has set the adapter.
      SearchResultsAdapter adapter = (SearchResultsAdapter) recyclerView.getAdapter();
      List<CallItem> recentCalls = adapter.snapshot().getItems();
      // A missing extra reads as 0, which is treated as no call and ignored.
      long callId = intent.getLongExtra(Broadcasts.EXTRA_CALL_ID, 0);
      if (callId == 0) {
        return;
      }
      // Marks the matching row as listened, then passes its index to adapter.notifyItemChanged. With no match only
      // an error is logged.
      CallItem updatedCall = adapter.snapshot().getItems().
          stream()
          .filter(it -> matchesCallId(callId, it))
          .findAny()
          .orElse(null);
      if (updatedCall != null) {
        // The flag is set on the item object held in the snapshot, and notifyItemChanged rebinds
        // that position so the row redraws with it.
        updatedCall.setListenOverride(true);
        adapter.notifyItemChanged(recentCalls.indexOf(updatedCall));
      } else {
        AppLog.error("Failed to find updated CallItem in recent calls");
      }
    }

    private static boolean matchesCallId(long callId, CallItem callItem) {
      return callItem.getId() == callId;
    }
  };

  /**
   * Builds a CallInfo and starts CallScreenActivity. startAt is the initial position: milliseconds
   * as converted by onSnippetClicked, and 0 from the other callers. highlights becomes the
   * transcript search term and may be null.
   */
  private void launchCallScreen(Long callId, String title, int callKind, long startAt, String highlights) {
    CallInfo.CallInfoBuilder builder = new CallInfo.CallInfoBuilder(callId);
    builder.withTitle(title);
    builder.withOpportunityAmount(callKind);
    builder.withInitialPosition(startAt);
    builder.withTranscriptSearchTerm(highlights);
    CallScreenActivity.start(this, builder.build());
  }

  /**
   * Starts without a suggestion, so onCreate builds the view model factory from this id instead.
   */
  public static void startWithQueryId(Context context, long persistentQueryId) {
    Intent intent = new Intent(context, SearchResultsActivity.class);
    intent.putExtra(EXTRA_PERSISTENT_QUERY_ID_KEY, persistentQueryId);
    context.startActivity(intent);
  }

  /**
   * Called only from the load-state listener, once a completed load has items. Until then the
   * activity keeps the default RESULT_CANCELED for startForResult callers.
   */
  private void setResultSuggestion(CompoundSearchSuggestion searchSuggestion) {
    Intent resultIntent = new Intent();
    resultIntent.putExtra(EXTRA_SEARCH_SUGGESTION_KEY,
        searchSuggestion);
    setResult(RESULT_OK, resultIntent);
  }

  /**
   * The caller gets the same suggestion back under EXTRA_SEARCH_SUGGESTION_KEY, with RESULT_OK,
   * only if the results loaded non-empty.
   */
  public static void startForResult(Activity activity, int requestCode,
      CompoundSearchSuggestion searchSuggestion) {
    Intent intent = new Intent(activity, SearchResultsActivity.class);
    intent.putExtra(SearchResultsActivity.EXTRA_SEARCH_SUGGESTION_KEY, searchSuggestion);
    activity.startActivityForResult(intent, requestCode);
  }

  @Override
  public void onDownloadAction(CallDownloadProgressView.CallDownloadAction action, CallItem callItem,
      int position) {
    // ADD queues an audio download and REMOVE drops the call from listen later, both tagged with
    // the same source string. Each logs an analytics event whose screen-name property is the
    // SEARCH_RESULT_SELECTED event name. Any other action is only logged.
    switch (action) {
      case ADD:
        CallDownloadManager.getInstance()
            .startDownload(callItem, MediaType.AUDIO, "search_result_call_item");
        AnalyticsManager.getInstance()
            .trackItemEventAtPositionWithParam(ListenLaterEvent.LISTEN_LATER_ADD_CLICKED,
                SearchResultType.CALL, position, DownloadProperty.SCREEN_NAME,
                SearchScreenEvent.SEARCH_RESULT_SELECTED.getEventName());
        break;
      case REMOVE:
        CallDownloadManager.getInstance()
            .removeFromListenLater(callItem, "search_result_call_item");
        AnalyticsManager.getInstance()
            .trackItemEventAtPositionWithParam(ListenLaterEvent.LISTEN_LATER_REMOVE_CLICKED,
                SearchResultType.CALL, position, DownloadProperty.SCREEN_NAME,
                SearchScreenEvent.SEARCH_RESULT_SELECTED.getEventName());
        break;
      default:
        AppLog.debug("Got " + action);
        break;
    }
  }

  @Override
  public void onSnippetClicked(CallItem item, TranscriptHit transcriptHit, int position) {
    // For example, a hit at 2.5 s opens the call at 2500 ms. The cast truncates, so fractions of a
    // millisecond are dropped.
    launchCallScreen(item.getId(), item.getTitle(), item.getOpportunityAmount(),
        // Note that we are converting float seconds to millis (long)
        (long) (transcriptHit.getStartTimeSec() * 1000f), null);
    AnalyticsManager.getInstance()
        .trackItemEventAtPosition(SearchScreenEvent.SEARCH_RESULT_SELECTED,
            SearchResultType.CALL_TRANSCRIPT, position);
  }

  @Override
  public void onItemClicked(CallItem item, int position) {
    // Opens the call from its start, with no transcript search term.
    launchCallScreen(item.getId(), item.getTitle(), item.getOpportunityAmount(), 0, null);
    AnalyticsManager.getInstance()
        .trackItemEventAtPosition(SearchScreenEvent.SEARCH_RESULT_SELECTED, SearchResultType.CALL,
            position);
  }

  @Override
  public void onShowAllClicked(CallItem item, int position) {
    // Opens the call from its start, with the suggestion's name as the transcript search term.
    launchCallScreen(item.getId(), item.getTitle(), item.getOpportunityAmount(), 0, searchSuggestion.getName());
    AnalyticsManager.getInstance()
        .trackItemEventAtPosition(
            SearchScreenEvent.SEARCH_TRANSCRIPT_RESULTS_SELECTED,
            SearchResultType.CALL_TRANSCRIPT, position);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AnalyticsManager.getInstance().screen(getClass());

    setContentView(R.layout.activity_search_results);
    Toolbar toolbar = findViewById(R.id.toolbar_search_results_activity);
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setTitle(getString(R.string.search_results_activity_title));
    }

    // Null when the activity was started through startWithQueryId. Several steps below branch on
    // that.
    searchSuggestion = (CompoundSearchSuggestion) getIntent()
        .getSerializableExtra(EXTRA_SEARCH_SUGGESTION_KEY);

    requestInfoView = findViewById(R.id.request_info_search_results_activity);
    requestInfoView.setProgressBarVisible(true);
    recyclerView = findViewById(R.id.recycler_view_search_results);
    // The 1 passed here and to DividerItemDecoration is the VERTICAL orientation constant of both
    // classes.
    recyclerView.setLayoutManager(new LinearLayoutManager(this, 1, false));
    SearchResultsAdapter adapter = new SearchResultsAdapter(this, this);
    // Only transcript searches ask the adapter to highlight matches. The scope is passed even when
    // the suggestion is null.
    if (searchSuggestion != null && searchSuggestion.getCategory() == CompoundSearchSuggestion.SuggestionCategory.TRANSCRIPT) {
      adapter.setHighlightMatches(true);
    }
    adapter.setSearchScope(searchSuggestion);
    adapter.setClickListener(this);
    recyclerView.setAdapter(adapter);
    DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
        this, 1);
    dividerItemDecoration.setDrawable(AppCompatResources.getDrawable(this, R.drawable.rv_item_separator));
    recyclerView.addItemDecoration(dividerItemDecoration);
    int sectionHeaderHeight = getResources()
        .getDimensionPixelSize(R.dimen.recycler_section_header_height);
    SectionHeaderDecoration sectionHeaderDecoration = new SectionHeaderDecoration(
        sectionHeaderHeight, true, adapter);
    recyclerView.addItemDecoration(sectionHeaderDecoration);

    // Defaults to -1 when absent. It is used only when there is no suggestion, as the factory
    // choice below shows.
    long persistentQueryId = getIntent().getLongExtra(EXTRA_PERSISTENT_QUERY_ID_KEY, -1);
    SearchResultViewModelFactory factory =
        searchSuggestion != null
            ? new SearchResultViewModelFactory(this, getLifecycle(), searchSuggestion)
            : new SearchResultViewModelFactory(this, getLifecycle(), persistentQueryId);
    SearchResultsActivity activity = this;
    // Observation is tied to this activity's lifecycle. Each PagingData emitted goes to
    // bindResults, which submits it with that same lifecycle.
    new ViewModelProvider(this, factory).get(SearchResultViewModel.class).getPagedList().observe(this,
        pagedList -> activity.bindResults(adapter, pagedList));

    adapter.addLoadStateListener(new Function1<CombinedLoadStates, Unit>() {
      // Set on the first refresh Loading state and never cleared, so every later refresh that
      // finishes can also reach updateState.
      private boolean sawLoading;

      private void updateState(SearchResultsAdapter adapter) {
        // A finished load with zero items shows NO_DATA. Any items set the activity result
        // instead.
        if (adapter.getItemCount() == 0) {
          requestInfoView.setRequestStatus(RequestInfoView.RequestStatus.NO_DATA);
        } else {
          setResultSuggestion(searchSuggestion);
        }
      }

      @Override
      public Unit invoke(CombinedLoadStates resource) {
        if (resource.getRefresh() instanceof LoadState.Loading) {
          sawLoading = true;
        }
        // The progress bar shows only while the refresh is Loading, and is hidden on NotLoading
        // and Error.
        requestInfoView
            .setProgressBarVisible(resource.getRefresh() instanceof LoadState.Loading);

        if (resource.getRefresh() instanceof LoadState.Error) {
          LoadState.Error failure = (LoadState.Error) resource.getRefresh();
          VolleyError error = (VolleyError) failure.getError();
          // An auth failure sends the user to sign in. Any other failure shows NO_PERMISSION or
          // ERROR and hides the list.
          if (ErrorUtils.isAuthError(error)) {
            SignInActivity.launch(SearchResultsActivity.this);
          } else {
            requestInfoView.setRequestStatus(
                ErrorUtils.isPermissionError(error) ? RequestInfoView.RequestStatus.NO_PERMISSION
                    : RequestInfoView.RequestStatus.ERROR);
            recyclerView.setVisibility(View.GONE);
          }
        }

        // Requires a Loading state to have been seen first, so a NotLoading state arriving before any
        // Loading state cannot mark the list empty.
        boolean shouldFetchMoreData =
            sawLoading &&
            resource.getRefresh() instanceof LoadState.NotLoading &&
            resource.getAppend().getEndOfPaginationReached();
        if (shouldFetchMoreData) {
          // Posted to the view's message queue, so updateState runs after this callback returns
          // rather than inside it.
          requestInfoView.post(() -> updateState(adapter));
        }

        return null;
      }
    });

    // Registered on the application-context manager and removed in onDestroy. The receiver touches
    // recyclerView, so this pairing keeps it from being called after the activity is gone.
    LocalBroadcastManager.getInstance(GongApplication.getContext())
        .registerReceiver(callUpdateReceiver, new IntentFilter(Broadcasts.CALL_UPDATED_ACTION));
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    LocalBroadcastManager.getInstance(GongApplication.getContext())
        .unregisterReceiver(callUpdateReceiver);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The toolbar up arrow just finishes, which returns whatever result has been set so far.
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  private void bindResults(SearchResultsAdapter adapter, PagingData list) {
    // submitData with a Lifecycle ties collection of this PagingData to that lifecycle, so the
    // adapter stops collecting when it ends.
    adapter.submitData(getLifecycle(), list);
  }
}
