/*
 * NPS feedback events; each constant reports the event name "feedback_nps_screen".
 */
package app.analytics2;

public enum NpsFeedbackEvent implements AnalyticsEvent {
    NPS_SUBMIT,
    NPS_ASK_LATER,
    NPS_CANCEL;

    @Override
    public String getEventName() {
        return "feedback_nps_screen";
    }
}
