/*
 * Enumerates activity property keys as EventProperty values for analytics events.
 */
package app.analytics2;

public enum ActivityProperty implements EventProperty {
    ACCOUNT_ID,
    ACTIVITY_TYPE,
    SCHEDULED_CALL,
    CALL,
    CRM,
    EMAIL,
}
