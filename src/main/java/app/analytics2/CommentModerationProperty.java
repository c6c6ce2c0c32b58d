/*
 * Enumerates property keys for comment moderation analytics, as EventProperty values.
 */
package app.analytics2;

public enum CommentModerationProperty implements EventProperty {
    IS_OFFLINE,
    COMMENT_ID,
    COMMENT_TYPE,
    COMMENT_BY_HOST,
    CALL_ID,
    IS_MANAGER,
    COMMENT_VISIBILITY
}
