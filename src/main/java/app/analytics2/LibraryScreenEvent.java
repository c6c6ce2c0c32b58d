/*
 * Library screen events; every constant reports the event name "library_screen".
 */
package app.analytics2;

public enum LibraryScreenEvent implements AnalyticsEvent {
    LIBRARY_FOLDER_SELECTED,
    LIBRARY_CALL_SELECTED;

    @Override
    public String getEventName() {
        return "library_screen";
    }
}
