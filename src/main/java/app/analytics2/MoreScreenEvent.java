/*
 * More-screen item clicks; every constant reports under the single Segment event name
 * "more_screen".
 */
package app.analytics2;

public enum MoreScreenEvent implements AnalyticsEvent {
    PROFILE_ITEM_CLICKED,
    SETTINGS_ITEM_CLICKED,
    HELP_ITEM_CLICKED,
    LIBRARY_ITEM_CLICKED,
    NOTIFICATION_ITEM_CLICKED;

    @Override
    public String getEventName() {
        return "more_screen";
    }
}
