/*
 * Meeting-recorder actions; every constant reports under the single Segment event name
 * "meeting_recorder".
 */
package app.analytics2;

public enum MeetingRecorderEvent implements AnalyticsEvent {
    MEETING_RECORDING_START,
    MEETING_RECORDING_STOP,
    UPLOAD_RECORDING_DELETE_BUTTON,
    UPLOAD_RECORDING_SAVE_BUTTON,
    MEETING_RECORDING_UPLOAD_STATUS;

    @Override
    public String getEventName() {
        return "meeting_recorder";
    }
}
