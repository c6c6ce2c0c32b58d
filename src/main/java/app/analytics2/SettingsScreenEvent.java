/*
 * Settings screen events for opening the workspace list, picking an item and changing workspace.
 */
package app.analytics2;

public enum SettingsScreenEvent implements AnalyticsEvent {
    WORKSPACES_LIST_OPEN,
    WORKSPACES_LIST_ITEM_SELECTED,
    WORKSPACE_CHANGED;

    @Override
    public String getEventName() {
        return "settings_screen";
    }
}
