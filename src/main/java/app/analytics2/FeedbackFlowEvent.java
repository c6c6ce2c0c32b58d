/*
 * Manager scorecard feedback events; each constant reports the event name "feedback_flow".
 */
package app.analytics2;

public enum FeedbackFlowEvent implements AnalyticsEvent {
    MANAGER_SCORECARD_POST,
    MANAGER_SCORECARD_CANCEL;

    @Override
    public String getEventName() {
        return "feedback_flow";
    }
}
