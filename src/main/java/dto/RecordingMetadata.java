package dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Metadata sent with an uploaded meeting recording. Start and end are ISO date-times of the
 * recording; the event times are those of the scheduled meeting, when one was picked.
 */
public class RecordingMetadata {

    @SerializedName("title")
    private final String title;
    @SerializedName("organizer")
    private final RecordingParticipant organizer;
    @SerializedName("startTime")
    private final String startTime;
    @SerializedName("endTime")
    private final String endTime;
    @SerializedName("eventStartTime")
    private String eventStartTime;
    @SerializedName("eventEndTime")
    private String eventEndTime;
    @SerializedName("attendees")
    private List<RecordingParticipant> attendees;

    public RecordingMetadata(String title, RecordingParticipant organizer, String startTime, String endTime) {
        this.title = title;
        this.organizer = organizer;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public void setEventStartTime(String eventStartTime) {
        this.eventStartTime = eventStartTime;
    }

    public void setEventEndTime(String eventEndTime) {
        this.eventEndTime = eventEndTime;
    }

    public void setAttendees(List<RecordingParticipant> attendees) {
        this.attendees = attendees;
    }
}
