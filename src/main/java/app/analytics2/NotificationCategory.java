/*
 * Single-constant EventCategory enum holding the NOTIFICATION category value.
 */
package app.analytics2;

public enum NotificationCategory implements EventCategory {
    NOTIFICATION
}
