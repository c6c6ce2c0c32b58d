package activities;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Objects;

import datetime.ActivityStartDate;
import io.gong.mobileapp.R;

/**
 * Something people did on a call that concerns the user: a comment, a feedback request, a share
 * or a mention. names lists who did it, first the latest.
 */
public class ActivityEvent {

    public enum ActivityType {
        @SerializedName("COMMENT") COMMENT(R.string.activity_type_comment),
        @SerializedName("FEEDBACK_REQUEST") FEEDBACK_REQUEST(R.string.activity_type_feedback_request),
        @SerializedName("SHARE") SHARE(R.string.activity_type_share),
        @SerializedName("MENTION") MENTION(R.string.activity_type_mention);

        private final int descriptionRes;

        ActivityType(int descriptionRes) {
            this.descriptionRes = descriptionRes;
        }

        /**
         * What was done, worded to follow a name: "commented on a call".
         */
        public static String getDescription(Context context, ActivityType type) {
            return context.getString(type.descriptionRes);
        }
    }

    @SerializedName("type")
    private ActivityType type;
    @SerializedName("time")
    private ActivityStartDate time;
    @SerializedName("names")
    private List<String> names;

    public ActivityType getType() {
        return type;
    }

    public ActivityStartDate getTime() {
        return time;
    }

    public List<String> getNames() {
        return names;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ActivityEvent that = (ActivityEvent) o;
        return type == that.type && Objects.equals(time, that.time) && Objects.equals(names, that.names);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, time, names);
    }
}
