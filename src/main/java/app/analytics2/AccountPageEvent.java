/*
 * Lists account page analytics events; every constant returns the same event name, "account_page".
 */
package app.analytics2;

public enum AccountPageEvent implements AnalyticsEvent {
    ACCOUNT_ACTIVITY_SELECTED,
    ACCOUNT_SCHEDULED_SHOW_MORE;

    @Override
    public String getEventName() {
        return "account_page";
    }
}
