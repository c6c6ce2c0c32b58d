/*
 * Tests the search screen opened from the main screen's menu, with a signed-in session from the
 * rule. One RecyclerView serves recent and saved queries and suggestions on the search screen and
 * results on the results screen, and its adapter changes with the typed text. type appends
 * characters and waits until a SuggestionAdapter holds the trimmed text as its query; open lays
 * the list out and clicks the row whose first non-empty text matches. Because nothing draws these
 * views, each read of a row first calls layOut to force measure and layout so view holders exist.
 */
package io.gong.mobileapp.screens.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.PreferencesCache;

import io.gong.mobileapp.App;
import io.gong.mobileapp.Device;
import io.gong.mobileapp.R;
import io.gong.mobileapp.screens.call.CallScreenActivity;
import io.gong.mobileapp.screens.search.results.SearchResultsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;


/** Search from the calls tab: suggestions, saved queries, recent queries and paged results. */
@RunWith(Device.Runner.class)
public class SearchActivityTest {
    /**
     * Signs in before each test; its server field lets a test switch the server into maintenance.
     */
    @Rule
    public final App.SignedIn session = new App.SignedIn();


    @Test
    public void phraseSearchPagesResultsUnderTotalHitsAndOpensTheCall() {
        SearchActivity search = openSearch();
        type(search, "pricing");
        SearchResultsActivity results = (SearchResultsActivity) open(search, "Search for pricing in call transcripts");

        RecyclerView list = waitForResults(results);
        // Row 0 is the total-hits header, not a call.
        assertEquals("26 calls mentioning \"pricing\"", rowText(list, 0));
        // Pages of 20 come in as the list scrolls down, under the total-hits row.
        App.waitFor(() -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            layOut(list);
            return list.getAdapter().getItemCount() == 27;
        });

        // Position 1 is the first call, just under the header.
        list.scrollToPosition(1);
        layOut(list);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.text_view_transcript_snippet).performClick();
        // The call screen is started from the application context, so it is read from the
        // application's shadow rather than the results activity.
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CallScreenActivity.class.getName(), call.getComponent().getClassName());
    }

    @Test
    public void suggestionSearchListsTheAccountsCallsAndBecomesARecentQuery() {
        SearchActivity search = openSearch();
        type(search, "Glob");
        SearchResultsActivity results = (SearchResultsActivity) open(search, "List calls with Globex");
        RecyclerView list = waitForResults(results);
        // The pattern accepts any count and both "call" and "calls".
        assertTrue(rowText(list, 0).matches("\\d+ calls? with Globex"));

        // The results screen hands the suggestion back; the search screen keeps it as recent.
        ShadowActivity shadow = shadowOf(results);
        // The result the results screen set is delivered back by hand, with the intent the search
        // screen started for result.
        shadowOf(search).receiveResult(shadowOf(search).getNextStartedActivityForResult().intent,
                shadow.getResultCode(), shadow.getResultIntent());
        EditText field = search.findViewById(R.id.edit_text_omni_search);
        // Clearing the field switches the list back to recent queries, where the chosen suggestion
        // must now be first.
        field.getText().clear();
        RecyclerView recents = search.findViewById(R.id.recycler_view_search_results);
        App.waitFor(() -> "Globex".equals(rowText(recents, 0)));
    }

    @Test
    public void searchRowsMadeBeforeSuggestionsLoadOpenResults() {
        SearchActivity search = openSearch();
        // After a space, the first letter shows the two search rows before its suggestions load.
        // Once they load, the next frames put those first rows in the list's pool for later lists.
        RecyclerView list = search.findViewById(R.id.recycler_view_search_results);
        EditText field = search.findViewById(R.id.edit_text_omni_search);
        // Appended directly rather than through type, so the list is laid out while the rows made
        // before the suggestions load are still shown.
        field.getText().append(' ').append('q');
        layOut(list);
        // An empty string appends nothing; this only waits for the suggestions for the trimmed
        // "q".
        type(search, "");
        layOut(list);
        // Advancing the main looper by a second lets the following frames run and place those
        // first rows in the pool.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Completes the word; the leading space is trimmed away in the query type waits for.
        type(search, "uarter");
        assertEquals(SearchResultsActivity.class, open(search, "Search for quarter in call transcripts").getClass());
    }

    @Test
    public void savedQueryRunsItsSearch() {
        SearchActivity search = openSearch();
        RecyclerView queries = search.findViewById(R.id.recycler_view_search_results);
        // At least three rows means the saved queries have loaded, so the tapped row is there.
        App.waitFor(() -> queries.getAdapter().getItemCount() >= 3);
        SearchResultsActivity results = (SearchResultsActivity) open(search, "Pricing conversations");
        RecyclerView list = waitForResults(results);
        assertTrue(rowText(list, 0).startsWith("Pricing conversations: "));
    }

    @Test
    public void searchWithoutHitsShowsTheEmptyState() {
        SearchActivity search = openSearch();
        type(search, "zqxv");
        SearchResultsActivity results = (SearchResultsActivity) open(search, "Search for zqxv in call titles");
        TextView title = results.findViewById(R.id.text_view_request_info_title);
        App.waitFor(() -> title.getVisibility() == View.VISIBLE);
        assertEquals(results.getString(R.string.search_no_results_title), title.getText().toString());
        assertEquals(0, ((RecyclerView) results.findViewById(R.id.recycler_view_search_results)).getAdapter().getItemCount());
    }

    @Test
    public void recentQueriesKeepTheFiveNewestOnceEach() {
        SearchActivity search = openSearch();
        RecyclerView list = search.findViewById(R.id.recycler_view_search_results);
        SearchQueryAdapter queries = (SearchQueryAdapter) list.getAdapter();
        // Seven queries go in; newest first they are the last one through the first, and keeping
        // five drops the second and first ones added.
        for (String query : new String[]{"Globex", "pricing", "Hooli", "Initech", "Stark", "globex", "Umbrella"}) {
            queries.addRecentQuery(query);
        }
        assertEquals(Arrays.asList("Umbrella", "globex", "Stark", "Initech", "Hooli"),
                PreferencesCache.getInstance().getRecentQueryList());
        App.waitFor(() -> "Umbrella".equals(rowText(list, 0)));
    }

    @Test
    public void serverFailureShowsTheErrorStateInsteadOfResults() {
        SearchActivity search = openSearch();
        RecyclerView queries = search.findViewById(R.id.recycler_view_search_results);
        App.waitFor(() -> queries.getAdapter().getItemCount() >= 3);
        // Maintenance is set only after the saved queries load, so it is the results request that
        // fails.
        session.server.setMaintenance(true);
        SearchResultsActivity results = (SearchResultsActivity) open(search, "Pricing conversations");
        TextView title = results.findViewById(R.id.text_view_request_info_title);
        App.waitFor(() -> title.getVisibility() == View.VISIBLE);
        assertEquals(results.getString(R.string.something_wrong_title), title.getText().toString());
        assertEquals(View.GONE, results.findViewById(R.id.recycler_view_search_results).getVisibility());
    }

    private static SearchActivity openSearch() {
        // Starts the main screen with no intent extras and follows to the screen its search menu
        // item opens.
        Activity main = App.start(null);
        shadowOf(main).clickMenuItem(R.id.calls_search_action);
        return (SearchActivity) App.follow(main);
    }

    /** Types as a keyboard does, one character at a time, and waits for the suggestions. */
    private static void type(SearchActivity search, String text) {
        EditText field = search.findViewById(R.id.edit_text_omni_search);
        // Appending one character at a time fires a text change for each, as a keyboard would.
        for (char c : text.toCharArray()) {
            field.getText().append(c);
        }
        RecyclerView list = search.findViewById(R.id.recycler_view_search_results);
        // The wait holds until the adapter is a SuggestionAdapter whose query equals the trimmed
        // field text, so a stale adapter or one for an earlier prefix keeps it waiting.
        App.waitFor(() -> list.getAdapter() instanceof SuggestionAdapter && field.getText().toString().trim().equals(((SuggestionAdapter) list.getAdapter()).getQuery()));
    }

    /** Taps the row showing the text and returns the screen it opens. */
    private static Activity open(Activity screen, String text) {
        RecyclerView list = screen.findViewById(R.id.recycler_view_search_results);
        layOut(list);
        // Only the children laid out within the fixed 1920 height are checked; a matching row
        // further down is not found and the AssertionError is thrown.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (text.equals(firstText(row))) {
                ((ViewGroup) row).performClick();
                return App.follow(screen);
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static RecyclerView waitForResults(Activity results) {
        RecyclerView list = results.findViewById(R.id.recycler_view_search_results);
        // Waits for a bound holder with text at position 0, not just a non-zero count, because
        // rowText returns null until position 0 is laid out.
        App.waitFor(() -> list.getAdapter().getItemCount() > 0 && rowText(list, 0) != null);
        return list;
    }

    private static String rowText(RecyclerView list, int position) {
        layOut(list);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // Null when position has no holder, meaning it was not laid out within the list's fixed
        // size.
        return holder == null ? null : firstText(holder.itemView);
    }

    /**
     * Depth-first: a TextView returns its text even when empty, while a ViewGroup skips children
     * whose text is null or empty and returns the first non-empty one.
     */
    private static String firstText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = firstText(((ViewGroup) view).getChildAt(i));
                if (text != null && !text.isEmpty()) {
                    return text;
                }
            }
        }
        return null;
    }

    private static void layOut(RecyclerView list) {
        // Exact specs of 1080 by 1920 give the list a size without a real screen pass, so the
        // children and holders that fit are created.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }
}
