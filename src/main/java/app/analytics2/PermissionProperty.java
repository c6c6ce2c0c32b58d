/*
 * Enumerates permission property keys along with button and feature value constants such as
 * NOT_NOW and CONTINUE.
 */
package app.analytics2;

public enum PermissionProperty implements EventProperty {
    SCREEN_NAME,
    ACTION,
    CALL_ID,
    BUTTON_VALUE,
    NOT_NOW,
    CONTINUE,
    FEATURE_NAME,
    MOBILE_MEETING_RECORDING_PERMISSION,
    VIEW_ACCOUNT_PERMISSION
}
