/*
 * Permission names that hasPermission matches by name() against server strings.
 */
package io.gong.mobileapp.model.user;

public enum UserPermission
{
    MOBILE_MEETING_RECORDING_PERMISSION,
    VIEW_DEALS_PERMISSION,
    VIEW_ACCOUNT_PERMISSION
}
