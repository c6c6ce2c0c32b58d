/*
 * Holds one time span of a call in seconds, parsed from JSON or built from a start and an end.
 */
package zalreto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Locale;
import java.util.Objects;

public class CallSegment implements Serializable {

    public CallSegment() {
    }

    public CallSegment(float startTime, float endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @SerializedName("startTimeSec")
    private float startTime;

    @SerializedName("endTimeSec")
    private float endTime;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CallSegment that = (CallSegment) o;
        // Compares with float ==, so two spans match only on exactly equal start and end.
        return startTime == that.startTime &&
                endTime == that.endTime;
    }

    @Override
    public String toString() {
        // Locale.US keeps a dot as the decimal separator. Start 1.5 and end 4.25 give
        // "CallSegment{1.5 --> 4.25} [2.75 sec]".
        String duration = String.format(Locale.US,"%.2f",(endTime - startTime));

        return "CallSegment{" +
                + startTime +
                " --> " + endTime +"}"+
                " ["+duration+" sec]";
    }


    /**
     * End minus start, negative when the end precedes the start, returned boxed as a Float.
     */
    public Float getDuration() {
        return endTime - startTime;
    }

    public Float getEnd() {
        return endTime;
    }

    public Float getStart() {
        return startTime;
    }


    @Override
    public int hashCode() {
        return Objects.hash(startTime, endTime);
    }
}
