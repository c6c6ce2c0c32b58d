package datetime;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

/**
 * A point in time as the server sends it: an object holding epoch milliseconds. Used for call
 * start times, comment creation times, activity dates and deal dates.
 */
public class ActivityStartDate implements Serializable {

    @SerializedName("epochMillis")
    private long epochMillis;

    public ActivityStartDate() {
    }

    public ActivityStartDate(long epochMillis) {
        this.epochMillis = epochMillis;
    }

    public long getMillis() {
        return epochMillis;
    }

    public Date getDate() {
        return new Date(epochMillis);
    }

    public Date toDate() {
        return getDate();
    }

    /**
     * The same day at 00:00 in the device's time zone.
     */
    public ActivityStartDate atStartOfDay() {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(epochMillis);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return new ActivityStartDate(day.getTimeInMillis());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ActivityStartDate that = (ActivityStartDate) o;
        return epochMillis == that.epochMillis;
    }

    @Override
    public int hashCode() {
        return Objects.hash(epochMillis);
    }

    @Override
    public String toString() {
        return "ActivityStartDate{" + getDate() + '}';
    }
}
