/*
 * Single-constant property enum holding the VERSION_STALENESS_DAYS key.
 */
package app.analytics2;

public enum VersionProperty implements EventProperty {
    VERSION_STALENESS_DAYS
}
