/*
 * Enumerates property keys for deals analytics, such as board, sort and filter details.
 */
package app.analytics2;

public enum DealsProperty implements EventProperty {
    BOARD_ID,
    BOARD_POSITION_IN_LIST,
    IS_FILTER_CHANGE,
    CHANGE_CLOSE_PERIOD,
    SORT_BY,
    SORT_DIRECTION,
    DEALS_FILTER_TEAM_OR_MEMBER_NAME,
    DEALS_FILTER_STATUSES,
    DURATION_MS
}
