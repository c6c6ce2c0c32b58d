/*
 * Single-constant property enum holding the SEARCH_TERM key.
 */
package app.analytics2;

public enum SearchTermProperty implements EventProperty {
    SEARCH_TERM
}
