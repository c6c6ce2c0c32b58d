/*
 * Enumerates call scope values, typed as EventCategory rather than EventProperty.
 */
package app.analytics2;

public enum CallScopeValue implements EventCategory {
    MY_CALL,
    TEAM_CALL,
    COMPANY_CALL,
    LISTEN_LATER_CALL
}
