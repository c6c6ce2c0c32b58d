/*
 * Search screen events for box selection, cancellation, choosing recent, suggested or result
 * items, and removing recents; each reports "search_screen".
 */
package app.analytics2;

public enum SearchScreenEvent implements AnalyticsEvent {
    SEARCH_BOX_SELECTED,
    SEARCH_TERM_CANCELED,
    SEARCH_RECENT_OR_SAVED_QUERY_SELECTED,
    SEARCH_SUGGESTION_SELECTED,
    SEARCH_RESULT_SELECTED,
    SEARCH_RESULT_ACTION_SELECTED,
    SEARCH_RECENT_REMOVED,
    SEARCH_TRANSCRIPT_RESULTS_SELECTED;

    @Override
    public String getEventName() {
        return "search_screen";
    }
}
