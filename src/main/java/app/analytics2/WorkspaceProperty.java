/*
 * Enumerates workspace property keys: name, available workspaces and how many were presented.
 */
package app.analytics2;

public enum WorkspaceProperty implements EventProperty {
    WORKSPACE_NAME,
    AVAILABLE_WORKSPACES,
    NUMBER_OF_WORKSPACES_PRESENTED
}
