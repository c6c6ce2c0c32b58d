package notification;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * The data of a push message: the texts to show and the deep link to open on tap.
 */
public class NotificationPayload {

    @SerializedName("link")
    private String link;
    @SerializedName("title")
    private String title;
    @SerializedName("body")
    private String body;
    @SerializedName("subText")
    private String subText;

    /**
     * Reads the message's data map, given as a JSON object of strings.
     */
    public static NotificationPayload parse(String json) {
        return new Gson().fromJson(json, NotificationPayload.class);
    }

    public String getLink() {
        return link;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getSubText() {
        return subText;
    }
}
