package sharing;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body of an internal call share: a note and the users or teams to share with.
 */
public class CallShareRequest {

    @SerializedName("note")
    private final String note;
    @SerializedName("recipientIds")
    private final List<String> recipientIds;

    public CallShareRequest(String note, List<String> recipientIds) {
        this.note = note;
        this.recipientIds = recipientIds;
    }
}
