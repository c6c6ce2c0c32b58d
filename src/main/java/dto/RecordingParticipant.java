/*
 * Holds one participant as four final fields that only the constructor sets, and Gson writes them
 * to JSON under the annotated names; there are no getters, so the values are only ever serialized.
 */
package dto;

import com.google.gson.annotations.SerializedName;

/**
 * A person of an uploaded meeting recording, as sent in its metadata.
 */
public class RecordingParticipant {

    @SerializedName("emailAddress")
    private final String emailAddress;
    @SerializedName("name")
    private final String name;
    @SerializedName("isInternal")
    private final boolean isInternal;
    @SerializedName("attended")
    private final boolean attended;

    public RecordingParticipant(String emailAddress, String name, boolean isInternal, boolean attended) {
        this.emailAddress = emailAddress;
        this.name = name;
        this.isInternal = isInternal;
        this.attended = attended;
    }
}
