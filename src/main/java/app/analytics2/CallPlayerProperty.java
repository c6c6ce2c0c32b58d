/*
 * Enumerates call player property keys together with value-like constants such as PLAY, PAUSE, UP
 * and ON, all typed as EventProperty; same-named constants in other enums, such as CALL_ID, are
 * distinct types.
 */
package app.analytics2;

public enum CallPlayerProperty implements EventProperty {
    IS_OFFLINE,
    COMMENT_ID,
    COMMENT_TYPE,
    COMMENT,
    REPLY,
    COMMENT_BY_HOST,
    CALL_ID,
    VIDEO_MODE,
    COMMENT_VISIBILITY,
    BACK_TYPE,
    SEARCH_TERM,
    RESULT_COUNT,
    DURATION,
    COMMENT_TIMESTAMP,
    IS_MOBILE,
    PLAY_PAUSE,
    PLAY,
    PAUSE,
    CHANGE_DIRECTION,
    UP,
    DOWN,
    NAVIGATION_TYPE,
    BACKWARD,
    FORWARD,
    NEXT_SPEAKER,
    TIMELINE_SCROLL,
    TIMELINE_TAP,
    OFF,
    ON,
    FULLSCREEN,
    ACTION_TYPE,
    ADD,
    REMOVE
}
