/*
 * Single-constant property enum carrying the PAGE_NUMBER key for paged analytics events.
 */
package app.analytics2;

public enum PagingProperty implements EventProperty {
    PAGE_NUMBER,
}
