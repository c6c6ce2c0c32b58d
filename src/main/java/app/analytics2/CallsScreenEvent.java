/*
 * Calls screen analytics events; each constant reports the event name "calls_screen".
 */
package app.analytics2;

public enum CallsScreenEvent implements AnalyticsEvent {
    CALL_SELECTED,
    PULL_TO_REFRESH,
    COMMENT_VISIBILITY;

    @Override
    public String getEventName() {
        return "calls_screen";
    }
}
