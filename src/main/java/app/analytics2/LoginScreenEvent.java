/*
 * Login screen events for button taps and for SSO or login success and failure; all report
 * "login_screen".
 */
package app.analytics2;

public enum LoginScreenEvent implements AnalyticsEvent {
    LOGIN_BUTTON_TAPPED,
    SSO_LOGIN_BUTTON_TAPPED,
    FORGOT_PASSWORD_BUTTON_TAPPED,
    BACK_TO_LOGIN_BUTTON_TAPPED,
    SSO_REQUEST_SUCCESS,
    SSO_REQUEST_FAILED,
    LOGIN_FAILED,
    LOGIN_SUCCEEDED;

    @Override
    public String getEventName() {
        return "login_screen";
    }
}
