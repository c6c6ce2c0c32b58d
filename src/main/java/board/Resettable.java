package board;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

import datetime.ActivityStartDate;

/**
 * One day on a deal's activity timeline: how many inbound and outbound activities happened on
 * the day that starts at startDate. A day with no activity has no start date and zero counts.
 */
public class Resettable implements Serializable {

    /**
     * Shared placeholder for a day without activity. Never change it.
     */
    public static final Resettable EMPTY = new Resettable();

    @SerializedName("inbound")
    private int inbound;
    @SerializedName("outbound")
    private int outbound;
    @SerializedName("startDate")
    private ActivityStartDate startDate;

    public Resettable() {
    }

    public int getInbound() {
        return inbound;
    }

    public int getOutbound() {
        return outbound;
    }

    public ActivityStartDate getStartDate() {
        return startDate;
    }

    /**
     * Moves the start date back to the start of its day, so entries compare by calendar day.
     */
    public void reset() {
        if (startDate != null) {
            startDate = startDate.atStartOfDay();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Resettable that = (Resettable) o;
        return inbound == that.inbound &&
                outbound == that.outbound &&
                Objects.equals(startDate, that.startDate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(inbound, outbound, startDate);
    }
}
