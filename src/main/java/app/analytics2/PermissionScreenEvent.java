/*
 * Permission screen events for calendar and audio permission prompts and alert dialog buttons; all
 * report "permission_screen".
 */
package app.analytics2;

public enum PermissionScreenEvent implements AnalyticsEvent {
    READ_CALENDAR_PERMISSION,
    RECORD_AUDIO_PERMISSION,
    RECORD_PRE_PERMISSION,
    CALENDAR_PRE_PERMISSION,
    ALERT_DIALOG_BUTTON;

    @Override
    public String getEventName() {
        return "permission_screen";
    }
}
