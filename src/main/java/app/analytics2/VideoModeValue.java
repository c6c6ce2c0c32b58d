/*
 * Enumerates the video mode values ON, OFF and FULLSCREEN as EventCategory constants.
 */
package app.analytics2;

public enum VideoModeValue implements EventCategory {
    ON,
    OFF,
    FULLSCREEN
}
