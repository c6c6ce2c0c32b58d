package deals;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import board.DealItem;
import io.gong.mobileapp.model.deals.SortCriteria;

/**
 * The user's sort and filter choices for a deal board: owner, closing period, statuses and sort
 * order. Sent to the server with each board request, kept in preferences, and shown as the
 * header row of the deals list.
 */
public class BoardOverrides implements DealItem, Cloneable {

    /**
     * The closing-date window of the deals shown.
     */
    public enum ClosePeriod {
        @SerializedName("CLOSING_PREV_MONTH") CLOSING_PREV_MONTH("Closing last month"),
        @SerializedName("CLOSING_PREV_QUARTER") CLOSING_PREV_QUARTER("Closing last quarter"),
        @SerializedName("CLOSING_PREV_YEAR") CLOSING_PREV_YEAR("Closing last year"),
        @SerializedName("CLOSING_THIS_MONTH") CLOSING_THIS_MONTH("Closing this month"),
        @SerializedName("CLOSING_THIS_QUARTER") CLOSING_THIS_QUARTER("Closing this quarter"),
        @SerializedName("CLOSING_THIS_YEAR") CLOSING_THIS_YEAR("Closing this year"),
        @SerializedName("CLOSING_NEXT_MONTH") CLOSING_NEXT_MONTH("Closing next month"),
        @SerializedName("CLOSING_NEXT_QUARTER") CLOSING_NEXT_QUARTER("Closing next quarter"),
        @SerializedName("CLOSING_NEXT_YEAR") CLOSING_NEXT_YEAR("Closing next year");

        private final String closingPeriodString;

        ClosePeriod(String closingPeriodString) {
            this.closingPeriodString = closingPeriodString;
        }

        public String getClosingPeriodString() {
            return closingPeriodString;
        }
    }

    @SerializedName("owner")
    private DealOwner owner;
    @SerializedName("closePeriod")
    private ClosePeriod closePeriod;
    /**
     * Open deals only until the user picks otherwise. Gson keeps this default when the JSON has no
     * "statuses".
     */
    @SerializedName("statuses")
    private Set<DealStatus> statuses = new HashSet<>(Collections.singleton(DealStatus.OPEN));
    @SerializedName("sortCriteria")
    private SortCriteria sortCriteria;

    public BoardOverrides() {
    }

    public DealOwner getOwner() {
        return owner;
    }

    public void setOwner(DealOwner owner) {
        this.owner = owner;
    }

    public ClosePeriod getClosePeriod() {
        return closePeriod;
    }

    public ClosePeriod getClosingPeriod() {
        return closePeriod;
    }

    public void setClosePeriod(ClosePeriod closePeriod) {
        this.closePeriod = closePeriod;
    }

    public Set<DealStatus> getStatuses() {
        return statuses;
    }

    public void setStatuses(Set<DealStatus> statuses) {
        this.statuses = statuses;
    }

    /**
     * Never null: without a choice yet, an empty criteria (no field, descending) is created and
     * kept.
     */
    public SortCriteria getSortCriteria() {
        if (sortCriteria == null) {
            sortCriteria = new SortCriteria();
        }
        return sortCriteria;
    }

    public void setSortCriteria(SortCriteria sortCriteria) {
        this.sortCriteria = sortCriteria;
    }

    /**
     * Copies the status set and the sort criteria, so changing the original later leaves the copy
     * as it was. The owner is shared: it is never changed in place.
     */
    @Override
    public Object clone() {
        try {
            BoardOverrides copy = (BoardOverrides) super.clone();
            copy.statuses = statuses != null ? new HashSet<>(statuses) : null;
            copy.sortCriteria = new SortCriteria(getSortCriteria().getField(), getSortCriteria().getSortOrder());
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BoardOverrides that = (BoardOverrides) o;
        return Objects.equals(owner, that.owner) &&
                closePeriod == that.closePeriod &&
                Objects.equals(statuses, that.statuses) &&
                Objects.equals(getSortCriteria().getField(), that.getSortCriteria().getField()) &&
                getSortCriteria().getSortOrder() == that.getSortCriteria().getSortOrder();
    }

    @Override
    public int hashCode() {
        return Objects.hash(owner, closePeriod, statuses, getSortCriteria().getField(), getSortCriteria().getSortOrder());
    }
}
