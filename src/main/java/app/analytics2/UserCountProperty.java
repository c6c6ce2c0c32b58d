/*
 * Single-constant property enum holding the USER_COUNT key.
 */
package app.analytics2;

public enum UserCountProperty implements EventProperty {
    USER_COUNT
}
