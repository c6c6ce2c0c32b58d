/*
 * Share screen events for sharing a call or requesting feedback; the event name is "share_screen".
 */
package app.analytics2;

public enum ShareScreenEvent implements AnalyticsEvent {
    SHARE_CALL,
    REQUEST_FEEDBACK;

    @Override
    public String getEventName() {
        return "share_screen";
    }
}
