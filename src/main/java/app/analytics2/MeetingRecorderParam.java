/*
 * Property keys passed as EventProperty in the key/value pairs of meeting-recorder analytics
 * reports.
 */
package app.analytics2;

public enum MeetingRecorderParam implements EventProperty {
    RECORDING_ID,
    RECORDING_NAME,
    IS_MEETING_FROM_CALENDAR,
    MEETING_DURATION,
    STATUS,
    UPLOAD_ID,
    UPLOAD_SIZE_KB,
    QUEUED,
    STARTED,
    STOPPED,
    ATTEMPT_FAILED,
    FAILED,
    COMPLETED;
}
