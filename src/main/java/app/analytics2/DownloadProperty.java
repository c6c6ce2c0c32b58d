/*
 * Enumerates download analytics property keys plus the ADD and REMOVE value constants.
 */
package app.analytics2;

public enum DownloadProperty implements EventProperty {
    SCREEN_NAME,
    ACTION,
    CALL_ID,
    DOWNLOAD_ON_CELLULAR,
    ADD,
    REMOVE
}
