/*
 * Lets the user search one call's transcript and jump playback to a hit. The fragment waits for
 * the host CallScreenActivity's view model to deliver CallDetails, and until then the search bar
 * is disabled and submits are ignored. Once details arrive, applyCallDetails picks one of three
 * paths: an idle empty state, a tracker search through searchForTracker when the activity supplied
 * a tracker id, or resubmitting a stored transcript term through the search bar. Both request
 * paths end in updateResults, which logs an analytics event, switches between the list and the
 * empty state, and hands the hits to SearchResultsAdapter, whose row clicks seek the player to the
 * hit's start.
 */
package app.callsearch;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics2.AnalyticsManager;
import app.analytics2.CallPlayerProperty;
import app.analytics2.CallScreenEvent;
import app.network.ActivityErrorListener;
import app.network.CachedResult;
import app.server.api.ServerApi;
import app.util.AppLog;
import app.util.AppUtils;

import zalreto.CallDetails;
import zalreto.CallTracker;

import com.android.volley.VolleyError;

import io.gong.mobileapp.R;
import io.gong.mobileapp.model.search.TranscriptHit;
import io.gong.mobileapp.screens.call.CallScreenActivity;

import java.util.List;

/**
 * Implements the query listener so that submits from the search bar run transcript searches. The
 * view fields are assigned in onCreateView, and every state method below reads them, so those
 * methods assume the view exists.
 */
public class CallSearchFragment extends Fragment implements SearchView.OnQueryTextListener {
    /**
     * Null until the view model delivers details. onQueryTextSubmit checks it, and both search
     * methods read its id.
     */
    private CallDetails callDetails;
    private SearchResultsAdapter resultsAdapter;
    /**
     * Tracker id taken from the activity. When it is non-empty it wins over searchQuery in
     * applyCallDetails.
     */
    private String initialQuery;
    /**
     * Last searched term: seeded from the activity, overwritten on submit and by a tracker
     * response, and reported in the analytics event.
     */
    private String searchQuery;
    private SearchView searchView;    // The actual search bar
    private RecyclerView resultsRecycler;
    // UI elements for "no results" state
    private ImageView noResultsImage;
    private TextView noResultsTitle;
    private TextView noResultsSubtitle;
    private ContentLoadingProgressBar loadingBar;

    public CallSearchFragment() {
        // Required empty public constructor
    }

    /**
     * Converts the hit's start from seconds to rounded milliseconds, e.g. 12.3456 s becomes 12346
     * ms, then seeks there and refreshes the player's state.
     */
    private static void onResultClicked(@NonNull final CallScreenActivity parentActivity, @NonNull final TranscriptHit result) {
        AppLog.debug("Search result clicked: " + result.getSnippet());
        // Seek to the result's start time
        parentActivity.getPlayerController().seekTo(Math.round(result.getStartTimeSec() * 1000));
        parentActivity.getPlayerController().refreshPlaybackState();
    }

    /**
     * Toggles the three empty-state views together. It uses GONE rather than INVISIBLE so they
     * take no layout space while results are shown.
     */
    private void setNoResultsVisible(boolean isVisible) {
        final int visibility = isVisible ? View.VISIBLE : View.GONE;
        noResultsImage.setVisibility(visibility);
        noResultsTitle.setVisibility(visibility);
        noResultsSubtitle.setVisibility(visibility);
    }

    /**
     * Last step of every response path: it hides the spinner, then shows either the list scrolled
     * to the top or the empty state. The image and texts are reset each time because
     * applyCallDetails can replace the title with the unsupported-language message.
     */
    private void showResultsState(final boolean shouldShowResults) {
        loadingBar.hide();
        if (shouldShowResults) {
            resultsRecycler.setVisibility(View.VISIBLE);
            setNoResultsVisible(false);
            resultsRecycler.scrollToPosition(0);
        } else {    // Show "no results" state in the UI
            resultsRecycler.setVisibility(View.GONE);
            setNoResultsVisible(true);
            noResultsImage.setImageResource(R.drawable.search_no_results);
            noResultsTitle.setText(R.string.call_search_no_results_title);
            noResultsSubtitle.setText(R.string.call_search_no_results_subtitle);
        }
    }

    /**
     * Attaches the adapter only when a host activity exists, and leaves resultsAdapter null
     * otherwise. The cast assumes the host is a CallScreenActivity.
     */
    private void setupAdapter(RecyclerView searchResultsRecycler) {
        // Get the parent activity
        final CallScreenActivity activity = (CallScreenActivity) getActivity();
        if (activity != null) {
            resultsAdapter = new SearchResultsAdapter(activity);
            resultsAdapter.setOnResultClickListener(result -> onResultClicked(activity, result));
            searchResultsRecycler.setAdapter(resultsAdapter);
            // Vertical list in normal order.
            searchResultsRecycler.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        } else {
            AppLog.error("Failed to setup search adapter since parent call screen activity is null");
        }
    }

    public static CallSearchFragment newInstance() {
        return new CallSearchFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it callDetails, searchQuery and initialQuery, across
        // configuration changes, while the views are rebuilt in onCreateView each time.
        setRetainInstance(true);
    }

    @NonNull
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View returnView = inflater.inflate(R.layout.fragment_call_search, container, false);
        searchView = returnView.findViewById(R.id.svSearchBar);
        searchView.setEnabled(false);   // Starts disabled until call details arrive
        searchView.setIconifiedByDefault(false);
        // Routes submits to onQueryTextSubmit. onQueryTextChange returns false, so typing alone
        // starts no search.
        searchView.setOnQueryTextListener(this);
        // Results list
        resultsRecycler = returnView.findViewById(R.id.search_recycler_view_results);
        // Get references to the "no results" UI elements
        noResultsImage = returnView.findViewById(R.id.search_image_view_no_results);
        noResultsTitle = returnView.findViewById(R.id.search_text_view_no_results_title);
        noResultsSubtitle = returnView.findViewById(R.id.search_text_view_no_results_subtitle);
        // Loading indicator
        loadingBar = returnView.findViewById(R.id.search_loading_progress_bar);
        // Runs after the recycler reference is set, since setupAdapter attaches to it.
        setupAdapter(resultsRecycler);
        return returnView;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // Get the parent activity
        final CallScreenActivity activity = (CallScreenActivity) getActivity();
        if (activity != null) {
            // Both terms are read before the observer is registered, because applyCallDetails
            // decides which search to run from them.
            initialQuery = activity.getTrackerId();
            searchQuery = activity.getTranscriptSearchTerm();
            final Observer<CallDetails> detailsObserver = this::onCallDetailsChanged;
            // Observing with the view lifecycle owner ties the callback to the current view, so a
            // retained fragment doesn't keep delivering to views that were destroyed.
            activity.getViewModel().getCallDetails().observe(getViewLifecycleOwner(), detailsObserver);
        } else {
            AppLog.error("Failed to get reference to parent activity");
        }
        // The spinner stays until details arrive. applyCallDetails hides it in the idle case, and
        // the search paths hide it through showResultsState.
        loadingBar.show();
    }

    @Override
    public boolean onQueryTextSubmit(final String query) {
        if (callDetails != null) {
            searchQuery = query;
            searchCallResults(query);
            // Drops focus from the bar once the search has started.
            searchView.clearFocus();
        }  // If call details have not been retrieved, do nothing since we have nothing to search for.
        return true;    // Returning true marks the query as handled by this listener
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    /**
     * Free-text transcript search keyed by call id; it requires callDetails to be non-null. Errors
     * show the empty state plus a network toast, and successes go to updateResults.
     */
    private void searchCallResults(final String query) {
        showLoading();
        final ActivityErrorListener<CachedResult<List<TranscriptHit>>> searchCallback = new ActivityErrorListener<CachedResult<List<TranscriptHit>>>(getActivity()) {
            @Override
            protected void handleError(VolleyError error, boolean cachedResultDelivered) {
                showResultsState(false);
                // The activity is read again here because the fragment may be detached by the time
                // the response arrives.
                final androidx.fragment.app.FragmentActivity activity = CallSearchFragment.this.getActivity();
                if (activity != null) {
                    AppUtils.showNetworkErrorToast(activity);
                }
            }

            @Override
            protected void onSuccess(@NonNull CachedResult<List<TranscriptHit>> result, boolean isFromCache) {
                updateResults(result.getValue());
            }
        };
        ServerApi.getInstance().searchInCall(callDetails.getId(), query, searchCallback);
    }

    // Initial api call
    private void searchWithDetailsCallback(final String searchText) {
        // Tracker search: the response carries both the query text and its hits.
        showLoading();
        final ActivityErrorListener<CachedResult<CallTracker>> listener = new ActivityErrorListener<CachedResult<CallTracker>>(getActivity()) {
            @Override
            protected void handleError(VolleyError error, boolean cachedResultDelivered) {
                // Unlike the transcript search, a failure here only shows the empty state, with no
                // toast.
                showResultsState(false);
            }

            @Override
            protected void onSuccess(@NonNull CachedResult<CallTracker> cachedResult, boolean isFromCache) {
                final CallTracker callTracker = cachedResult.getValue();
                // Passing false writes the text without submitting, so no second search starts.
                // searchQuery is set before updateResults so that the analytics event carries it.
                searchView.setQuery(callTracker.getQuery(), false);
                searchQuery = callTracker.getQuery();
                updateResults(callTracker.getResults());
            }
        };
        ServerApi.getInstance().searchForTracker(callDetails.getId(), searchText, listener);
    }

    /**
     * Hides the list and the empty state so that only the spinner shows while a request is in
     * flight.
     */
    private void showLoading() {
        resultsRecycler.setVisibility(View.GONE);
        setNoResultsVisible(false);
        loadingBar.show();
    }

    /**
     * Each emission replaces callDetails and reruns the search choice, so a repeated emission
     * repeats the search.
     */
    private void onCallDetailsChanged(CallDetails callDetails) {
        AppLog.debug("Got CallDetails in search fragment's observer: status = " + callDetails.getStatus());
        applyCallDetails(callDetails);
    }

    private void applyCallDetails(CallDetails callDetails) {
        this.callDetails = callDetails;
        searchView.setEnabled(true);
        // With no tracker id and no stored term, the fragment shows an idle empty state. A tracker
        // id wins over any stored term, and otherwise the stored term is submitted. For example,
        // an empty initialQuery with searchQuery "pricing" reaches the last branch.
        if (TextUtils.isEmpty(initialQuery) && TextUtils.isEmpty(searchQuery)) {
            loadingBar.hide();
            noResultsImage.setVisibility(View.VISIBLE);
            noResultsTitle.setVisibility(View.VISIBLE);
            noResultsSubtitle.setVisibility(View.VISIBLE);
            // Search isn't available for this call's language
            if (!this.callDetails.isLanguageSupported()) {
                // Hides the search bar entirely, so nothing can be submitted in this state.
                searchView.setVisibility(View.GONE);
                resultsRecycler.setVisibility(View.GONE);
                setNoResultsVisible(true);
                noResultsTitle.setText(getString(R.string.call_search_language_not_supported));
                noResultsImage.setImageResource(R.drawable.search_no_results);
            }
        } else if (!TextUtils.isEmpty(initialQuery)) {
            searchWithDetailsCallback(initialQuery);
        } else {
            // Passing true submits, which calls onQueryTextSubmit. callDetails was assigned above,
            // so that submit is not ignored.
            searchView.setQuery(searchQuery, true);
        }
    }

    /**
     * Logs the term and the hit count, then chooses the list or the empty state by count, so zero
     * hits gives the "no results" view. results must be non-null because size() is called on it.
     */
    private void updateResults(List<TranscriptHit> results) {
        AnalyticsManager.getInstance().trackEventWithTwoParams(CallScreenEvent.CALL_TRANSCRIPT_SEARCH_RESULTS, CallPlayerProperty.SEARCH_TERM,
                searchQuery, CallPlayerProperty.RESULT_COUNT, results.size());
        showResultsState(results.size() > 0);
        resultsAdapter.setResults(results, callDetails);
    }
}
