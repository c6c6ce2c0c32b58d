package sharing;

import com.google.gson.annotations.SerializedName;

/**
 * Body of a feedback request on a call: a note and the one user asked.
 */
public class FeedbackRequest {

    @SerializedName("note")
    private final String note;
    @SerializedName("recipientId")
    private final String recipientId;

    public FeedbackRequest(String note, String recipientId) {
        this.note = note;
        this.recipientId = recipientId;
    }
}
