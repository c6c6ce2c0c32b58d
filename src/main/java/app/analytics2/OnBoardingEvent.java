/*
 * Onboarding screen events for next taps, page views and finishing; all report
 * "on_boarding_screen".
 */
package app.analytics2;

public enum OnBoardingEvent implements AnalyticsEvent {
    ON_BOARDING_NEXT_BUTTON_TAPPED,
    ON_BOARDING_PAGE_VIEW,
    ON_BOARDING_FINISHED;

    @Override
    public String getEventName() {
        return "on_boarding_screen";
    }
}
