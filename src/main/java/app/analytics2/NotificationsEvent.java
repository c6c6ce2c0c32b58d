/*
 * The single notification-selection action, reported under the Segment event name
 * "notifications_screen".
 */
package app.analytics2;

public enum NotificationsEvent implements AnalyticsEvent {
    NOTIFICATION_SELECTED;

    @Override
    public  String getEventName(){
        return "notifications_screen";
    }
}
