/*
 * User picker events for searching, selecting, unselecting and completing a selection; all report
 * "user_picker_screen".
 */
package app.analytics2;

public enum UserPickerScreenEvent implements AnalyticsEvent {
    SEARCH_BOX_SELECTED,
    USER_SELECTED,
    USER_UNSELECTED,
    SELECTION_COMPLETED;

    @Override
    public String getEventName() {
        return "user_picker_screen";
    }
}
