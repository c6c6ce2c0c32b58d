/*
 * Enumerates search result kinds, from recents and filters to calls and transcripts, as
 * EventCategory values.
 */
package app.analytics2;

public enum SearchResultType implements EventCategory {
    RECENT,
    PRIVATE_FILTER,
    PUBLIC_FILTER,
    ACCOUNT,
    CUSTOMER,
    CALL_OWNER,
    COMMENT_HASHTAG,
    TRACKER,
    CALL_TITLE,
    TRANSCRIPT,
    UNSUPPORTED,
    CALL,
    CALL_TRANSCRIPT
}
