package zalreto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

/**
 * How much of a call the current user has listened to.
 */
public class ListenData implements Serializable {

    /**
     * Seconds listened; 0 when the call was never played.
     */
    @SerializedName("progress")
    private float progress;

    public float getProgress() {
        return progress;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ListenData that = (ListenData) o;
        return Float.compare(progress, that.progress) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(progress);
    }
}
