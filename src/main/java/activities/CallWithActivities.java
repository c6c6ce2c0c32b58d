package activities;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Objects;

import zalreto.CallItem;

/**
 * A call with what happened on it lately, as the notifications list shows it. The first activity
 * is the latest.
 */
public class CallWithActivities {

    @SerializedName("activities")
    private List<ActivityEvent> activities;
    @SerializedName("call")
    private CallItem call;

    public List<ActivityEvent> getActivities() {
        return activities;
    }

    public CallItem getCall() {
        return call;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CallWithActivities that = (CallWithActivities) o;
        return Objects.equals(activities, that.activities) && Objects.equals(call, that.call);
    }

    @Override
    public int hashCode() {
        return Objects.hash(activities, call);
    }
}
