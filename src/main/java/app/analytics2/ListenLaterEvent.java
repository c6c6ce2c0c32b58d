/*
 * Enumerates listen-later events: add and remove clicks, then server request and download request
 * outcomes; every constant reports the same event name, "listen_later".
 */
package app.analytics2;

public enum ListenLaterEvent implements AnalyticsEvent {
    LISTEN_LATER_ADD_CLICKED,
    LISTEN_LATER_REMOVE_CLICKED,
    LISTEN_LATER_SERVER_REQUEST_SENT,
    LISTEN_LATER_SERVER_REQUEST_COMPLETED,
    LISTEN_LATER_SERVER_REQUEST_FAILED,
    LISTEN_LATER_DOWNLOAD_REQUEST_ENQUEUED,
    LISTEN_LATER_DOWNLOAD_REQUEST_STARTED,
    LISTEN_LATER_DOWNLOAD_REQUEST_COMPLETED,
    LISTEN_LATER_DOWNLOAD_REQUEST_FAILED,
    LISTEN_LATER_DOWNLOAD_REQUEST_STOPPED;

    @Override
    public String getEventName() {
        return "listen_later";
    }
}
