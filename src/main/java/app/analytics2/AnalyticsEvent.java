/*
 * Contract for analytics events: a Named type that also supplies an event name.
 */
package app.analytics2;

public interface AnalyticsEvent extends Named {
    String getEventName();
}
