/*
 * Enumerates login property keys for the SSO provider and the failure reason.
 */
package app.analytics2;

public enum LoginProperty implements EventProperty {
    SSO_LOGIN_PROVIDER,
    LOGIN_FAILURE_REASON
}
