/*
 * Enumerates scorecard property keys for company, users, manager, workspace, call, visibility and
 * edit state.
 */
package app.analytics2;

public enum ScorecardProperty implements EventProperty {
    COMPANY_ID,
    IS_TEAM_MANAGER,
    USER_ID,
    MANAGER_ID,
    WORKSPACE_ID,
    CALL_ID,
    VISIBILITY_TYPE,
    REVIEWED_USER_ID,
    IS_PARTICIPANT,
    TARGET,
    IS_EDIT
}
