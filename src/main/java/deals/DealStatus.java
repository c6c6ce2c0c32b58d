package deals;

import com.google.gson.annotations.SerializedName;

/**
 * The CRM state of a deal, also used as the board's status filter.
 */
public enum DealStatus {
    @SerializedName("OPEN") OPEN,
    @SerializedName("WON") WON,
    @SerializedName("LOST") LOST
}
