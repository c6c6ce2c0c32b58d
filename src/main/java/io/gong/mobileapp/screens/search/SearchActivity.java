/*
 * Drives the search screen: one text field above a single RecyclerView that switches between a
 * list of recent and saved queries and a list of completion suggestions from the server. Typing
 * non-empty text calls loadSuggestions, which puts the suggestion adapter on the recycler and
 * fetches from ServerApi. Clearing the field, tapping the clear icon, or pressing back while
 * suggestions show returns to the query list. Tapping a suggestion opens an account screen or a
 * results screen, and a suggestion that the results screen returns is stored as a recent query
 * through the query adapter. Saved queries are fetched once in onCreate, and the query adapter
 * merges them with the locally stored recents.
 */
package io.gong.mobileapp.screens.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics2.AnalyticsManager;
import app.analytics2.SearchResultType;
import app.analytics2.SearchScreenEvent;
import app.analytics2.SearchTermProperty;
import app.network.ActivityErrorListener;
import app.network.CachedResult;
import app.network.ErrorUtils;
import app.server.api.ServerApi;
import app.util.AppLog;
import app.util.AppUtils;

import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputLayout;

import io.gong.mobileapp.R;
import io.gong.mobileapp.model.search.CompoundSearchSuggestion;
import io.gong.mobileapp.model.search.NamedSearchItem;
import io.gong.mobileapp.model.search.SavedQuery;
import io.gong.mobileapp.screens.account.AccountActivity;
import io.gong.mobileapp.screens.search.results.SearchResultsActivity;
import io.gong.mobileapp.views.RequestInfoView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import decoration.SectionHeaderDecoration;

/**
 * Implements the click interfaces of both adapters, so rows of either list report back to this
 * activity.
 */
public class SearchActivity
    extends AppCompatActivity
    implements SearchQueryAdapter.OnQueryClickListener, SuggestionAdapter.OnSuggestionClickListener
{
    // region Views
    private RequestInfoView requestInfoView;

    private EditText searchField;

    private RecyclerView resultsRecycler;

    // True while onQueryClicked sets the field's text, so the watcher does not load for it.
    private boolean isSettingQueryText;
    // endregion

    // region Controllers
    private SearchQueryAdapter queryAdapter;
    /**
     * Created in onCreate but only put on the recycler by setActiveAdapter once the user types;
     * its stored query also serves as the last text whose suggestions were shown.
     */
    private SuggestionAdapter suggestionsAdapter;
    // endregion

    public static void start(final Context context)
    {
        context.startActivity(new Intent(context, SearchActivity.class));
    }

    // region Lifecycle
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        AnalyticsManager.getInstance().screen(getClass());

        setContentView(R.layout.activity_search);

        setSupportActionBar(findViewById(R.id.toolbar_search_results_activity));
        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.search_activity_title));
        }

        requestInfoView = findViewById(R.id.request_info_search_activity);
        // The progress bar shows from the start because loadSavedQueries runs at the end of
        // onCreate; a fresh saved-query result or a suggestion result hides it.
        requestInfoView.setProgressBarVisible(true);

        TextInputLayout searchLayout = findViewById(R.id.edit_text_omni_search_layout);
        searchLayout.setEndIconOnClickListener(this::onClearClicked);

        searchField = findViewById(R.id.edit_text_omni_search);
        searchField.addTextChangedListener(new TextWatcher()
        {
            private boolean isUserEdit;

            @Override
            public void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after)
            {
                // ignore this event
            }

            @Override
            public void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count)
            {
                // Any change counts as a user edit except the setText in onQueryClicked, so that
                // it does not trigger a second load, and onQueryClicked loads itself. Clearing the
                // field leads back to the recent list.
                isUserEdit = !isSettingQueryText;
            }

            @Override
            public void afterTextChanged(final Editable editable)
            {
                // Only user edits react here: trimmed non-empty text loads suggestions, while
                // empty or whitespace-only text, e.g. "  ", shows the recent list.
                if (isUserEdit)
                {
                    final String query = editable.toString().trim();
                    if (!TextUtils.isEmpty(query))
                        SearchActivity.this.loadSuggestions(query, false);
                    else
                        showRecentQueries();
                }
            }
        });

        searchField.setOnFocusChangeListener(this::onSearchBoxFocusChanged);

        resultsRecycler = findViewById(R.id.recycler_view_search_results);
        resultsRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        // The query adapter is the first adapter shown, together with its section-header
        // decoration; setActiveAdapter later drops and re-adds the decoration when the list
        // switches.
        queryAdapter = new SearchQueryAdapter(this);
        queryAdapter.setClickListener(this);
        resultsRecycler.setAdapter(queryAdapter);
        final SectionHeaderDecoration queryDecoration = new SectionHeaderDecoration(getResources().getDimensionPixelSize(R.dimen.recycler_section_header_height), true, queryAdapter);
        resultsRecycler.addItemDecoration(queryDecoration);

        suggestionsAdapter = new SuggestionAdapter(this);
        // The listener must be set here, before the adapter is attached, for suggestion rows to
        // report taps.
        suggestionsAdapter.setClickListener(this);

        loadSavedQueries();
    }
    // endregion

    // region EventHandlers

    private void onSearchBoxFocusChanged(View v, boolean hasFocus)
    {
        if (hasFocus)
            AnalyticsManager.getInstance().trackEvent(SearchScreenEvent.SEARCH_BOX_SELECTED);
    }

    /**
     * Handles clicking on a suggested {@link CompoundSearchSuggestion} shown in the search box.
     *
     * @param suggestion The item that was clicked
     */
    @Override
    public void onSuggestionClick(final CompoundSearchSuggestion suggestion)
    {
        switch (suggestion.getCategory())
        {
            case ACCOUNT:
                // open the account activity directly
                AccountActivity.startWithAccountId(this, Long.parseLong(new ArrayList<>(suggestion.getIds()).get(0)));
                addRecentQuery(suggestion);
                break;
            case CUSTOMER:
            case CALL_OWNER:
            case CALL_TITLE:
            case TRANSCRIPT:
                // Request code 1000 must match the check in onActivityResult, which stores the
                // suggestion as a recent query only when the results screen returns it with
                // RESULT_OK.
                SearchResultsActivity.startForResult(this, 1000, suggestion);
                break;
        }

        // The category is mapped to the analytics type by constant name, so each category needs a
        // SearchResultType constant of the same name or valueOf throws; the index is the
        // suggestion's position in the shown list, or -1 if it is absent.
        final SearchResultType resultType = SearchResultType.valueOf(suggestion.getCategory().name());
        final int index = suggestionsAdapter.getCurrentList().indexOf(suggestion);
        AnalyticsManager.getInstance().trackItemEventAtPositionWithParam(SearchScreenEvent.SEARCH_SUGGESTION_SELECTED, resultType, index, SearchTermProperty.SEARCH_TERM, getQueryText());
    }

    /**
     * Handles clicking on a stored {@link NamedSearchItem} to apply it.
     *
     * @param query The stored query that was clicked
     */
    @Override
    public void onQueryClicked(final NamedSearchItem query)
    {
        AppLog.debug("User clicked on: " + query);
        final boolean isSaved = query instanceof SavedQuery;
        if (isSaved)
        {
            // A saved query opens its results by numeric id and is not added to the recents.
            SearchResultsActivity.startWithQueryId(this, Long.parseLong(((SavedQuery)query).getId()));
        }
        else
        {
            isSettingQueryText = true;
            searchField.setText(query.getName());
            isSettingQueryText = false;
            // Passing true makes the load run even when the text equals the last query, and its
            // success moves this text to the top of the recents.
            loadSuggestions(query.getName(), true);
        }

        // Saved queries report as a public or private filter and everything else as recent; the
        // index is the row's position in the query list.
        final SearchResultType resultType = isSaved ? (((SavedQuery)query).isPublic() ? SearchResultType.PUBLIC_FILTER : SearchResultType.PRIVATE_FILTER) : SearchResultType.RECENT;
        final int index = queryAdapter.getCurrentList().indexOf(query);
        AnalyticsManager.getInstance().trackItemEventAtPosition(SearchScreenEvent.SEARCH_RECENT_OR_SAVED_QUERY_SELECTED, resultType, index);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, @Nullable final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A stored suggestion is only expected from the request started in onSuggestionClick; a
        // cancelled or empty result changes nothing.
        if (requestCode == 1000 && resultCode == RESULT_OK && data != null && data.hasExtra(SearchResultsActivity.EXTRA_SEARCH_SUGGESTION_KEY))
        {
            final CompoundSearchSuggestion suggestion = (CompoundSearchSuggestion)data.getSerializableExtra(SearchResultsActivity.EXTRA_SEARCH_SUGGESTION_KEY);

            AppLog.debug("SearchResultsActivity found results - adding suggestion to recent queries list");

            if (suggestion != null)
                addRecentQuery(suggestion);
            else
                AppLog.error("Failed to retrieve CompoundSearchSuggestion from result intent");
        }
    }

    @Override
    public void onBackPressed()
    {
        // don't immediately go back if user is in middle of searching
        if (resultsRecycler.getAdapter() instanceof SuggestionAdapter)
            clearSearch();
        else
            super.onBackPressed();
    }
    // endregion

    // region Helpers
    private void showRecentQueries()
    {
        requestInfoView.setRequestStatus(RequestInfoView.RequestStatus.OK);
        resultsRecycler.setVisibility(View.VISIBLE);

        setActiveAdapter(queryAdapter);

        // An empty list and a query of "" mean the next typed text always differs from the stored
        // query, so even retyping the same text reloads.
        suggestionsAdapter.submitList(new ArrayList<>());
        suggestionsAdapter.setQuery("");
    }

    private void clearSearch()
    {
        // Clearing the text runs the watcher as a user edit, which already shows the recent list;
        // the explicit showRecentQueries below gives the same state.
        searchField.setText(null);
        searchField.requestFocus();
        AppUtils.setKeyboardVisible(searchField, true);

        showRecentQueries();
        AnalyticsManager.getInstance().trackEvent(SearchScreenEvent.SEARCH_TERM_CANCELED);
    }
    // endregion

    /**
     * Loads suggestions from the server for the given query text
     *
     * @param wasItemClicked indicates whether the trigger for this load was an item click. If it was, suggestions are reloaded even if the text hasn't changed.
     */
    private void loadSuggestions(final String queryText, final boolean wasItemClicked)
    {
        // Example: if suggestions for "acme" were shown and the user types "acme" again, the load
        // is skipped; a tap on the recent "acme" still reloads.
        if (wasItemClicked || !queryText.equals(suggestionsAdapter.getQuery()))
        {
            // The adapter is only swapped when it changes, so the header decoration is not rebuilt
            // on every keystroke.
            if (!(resultsRecycler.getAdapter() instanceof SuggestionAdapter))
                setActiveAdapter(suggestionsAdapter);

            // The OK status clears any error or no-permission state that an earlier failed request
            // left on the info view.
            requestInfoView.setRequestStatus(RequestInfoView.RequestStatus.OK);
            requestInfoView.setProgressBarVisible(true);

            AppLog.debug("Loading suggestions for '" + queryText + "'");
            ServerApi.getInstance().getCompletionSuggestions(queryText, new ActivityErrorListener<CachedResult<List<CompoundSearchSuggestion>>>(this)
            {
                @Override
                protected void onSuccess(@NonNull final CachedResult<List<CompoundSearchSuggestion>> response, final boolean isCachedResult)
                {
                    final List<CompoundSearchSuggestion> suggestions = response.getValue();
                    AppLog.debug("Got " + suggestions.size() + " suggestions for queryText: " + queryText);
                    requestInfoView.setProgressBarVisible(false);

                    // A field emptied while the request was in flight means the recent list is
                    // showing, so the results are dropped after the progress bar is hidden.
                    if (TextUtils.isEmpty(getQueryText()))
                    {
                        AppLog.debug("Ignoring suggestion results - search field is empty");
                        return;
                    }

                    // Results for text that no longer matches the field are dropped, so the
                    // highlight uses the text this request was sent with.
                    if (!queryText.trim().equals(getQueryText()))
                    {
                        AppLog.debug("Ignoring suggestion results for outdated text: " + queryText);
                        return;
                    }
                    // The stored query is what loadSuggestions compares against to skip repeated
                    // loads for the same text.
                    suggestionsAdapter.setQuery(getQueryText());
                    suggestionsAdapter.submitList(suggestions);

                    // Only a load started by tapping a recent item stores that text again, which
                    // moves it to the top.
                    if (wasItemClicked)
                        queryAdapter.addRecentQuery(queryText);
                }

                @Override
                protected void handleError(final VolleyError error, final boolean cachedResultDelivered)
                {
                    // A permission error gets its own status, and any other failure shows the
                    // generic error; the suggestion list is emptied either way.
                    requestInfoView.setRequestStatus(ErrorUtils.isPermissionError(error) ? RequestInfoView.RequestStatus.NO_PERMISSION : RequestInfoView.RequestStatus.ERROR);
                    suggestionsAdapter.submitList(null);
                }
            });
        }
        else
        {
            AppLog.debug("No change in query queryText - ignoring...");
        }
    }

    /**
     * Changes the adapter controlling which items get displayed and updates the right section header adapter.
     *
     * @param newAdapter The new adapter to set
     */
    private void setActiveAdapter(final RecyclerView.Adapter newAdapter)
    {
        // This class adds only one decoration, so removing index 0 drops the old section headers
        // before the switch.
        if (resultsRecycler.getItemDecorationCount() > 0)
            resultsRecycler.removeItemDecorationAt(0);

        resultsRecycler.setAdapter(newAdapter);

        // Only adapters that supply section headers get a decoration, so the suggestion list shows
        // none unless its adapter implements that interface.
        if (newAdapter instanceof SectionHeaderDecoration.SectionHeaderAdapter)
        {
            final SectionHeaderDecoration queryDecoration = new SectionHeaderDecoration(getResources().getDimensionPixelSize(R.dimen.recycler_section_header_height), true, queryAdapter);
            resultsRecycler.addItemDecoration(queryDecoration);
        }
    }

    private String getQueryText()
    {
        // Trimmed, so "acme " and "acme" count as the same query in every comparison here.
        return searchField.getText().toString().trim();
    }

    private void addRecentQuery(final CompoundSearchSuggestion suggestion)
    {
        final String queryString;
        // Title and transcript suggestions store the text the user typed as the recent query; the
        // other categories store the suggestion's name.
        switch (suggestion.getCategory())
        {
            case CALL_TITLE:
            case TRANSCRIPT:
                queryString = getQueryText();
                break;
            default:
                queryString = suggestion.getName();
                break;
        }
        this.queryAdapter.addRecentQuery(queryString);
    }

    /**
     * Loads the user's stored queries, both private and public.
     */
    private void loadSavedQueries()
    {
        ServerApi.getInstance().getPersistentQueries(new ActivityErrorListener<CachedResult<List<SavedQuery>>>(this)
        {
            @Override
            protected void onSuccess(@NonNull final CachedResult<List<SavedQuery>> response, final boolean isCachedResult)
            {
                final List<SavedQuery> result = response.getValue();
                AppLog.debug("Got " + result.size() + " saved queries");

                // A cached result may arrive before the fresh one, so the progress bar stays
                // visible until the non-cached result arrives.
                if (!isCachedResult)
                    requestInfoView.setProgressBarVisible(false);

                // first, sort the items by type (private before public) and then alphabetically
                Collections.sort(result, this::compareSuggestions);
                // The list is copied because the adapter's submitList inserts the recent items
                // into the list it is given.
                queryAdapter.submitList(new ArrayList<>(result));
            }

            private int compareSuggestions(final SavedQuery s1, final SavedQuery s2)
            {
                // Example: private "b" sorts before public "a", and two private queries "a" and
                // "b" sort by name, case-sensitively, since compareTo is used.
                if (s1.isPublic() != s2.isPublic())
                    return s1.isPublic() ? 1 : -1;
                else
                    return s1.getName().compareTo(s2.getName());
            }

            @Override
            protected void handleError(final VolleyError error, final boolean cachedResultDelivered)
            {
                // A failure after a cached result was shown is ignored; only a failure with
                // nothing shown yet shows an error.
                if (!cachedResultDelivered)
                    requestInfoView.setRequestStatus(RequestInfoView.RequestStatus.ERROR);
            }
        });
    }

    private void onClearClicked(final View view)
    {
        clearSearch();
    }

}
