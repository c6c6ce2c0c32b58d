/*
 * Self-update events for the update notification being shown, clicked or dismissed, and for the
 * update starting, failing or being cancelled; all report "self_update".
 */
package app.analytics2;

public enum SelfUpdateEvent implements AnalyticsEvent {
    SELF_UPDATE_NOTIFICATION_DISPLAYED,
    SELF_UPDATE_NOTIFICATION_CLICKED,
    SELF_UPDATE_NOTIFICATION_DISMISSED,
    SELF_UPDATE_STARTED,
    SELF_UPDATE_FAILED_TO_START,
    SELF_UPDATE_FAILED,
    SELF_UPDATE_CANCELLED;

    @Override
    public String getEventName() {
        return "self_update";
    }
}
