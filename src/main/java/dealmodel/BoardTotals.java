/*
 * Holds the deal count and summed deal value for each of the open, won and lost statuses, as plain
 * values read from JSON.
 */
package dealmodel;

import com.google.gson.annotations.SerializedName;

/**
 * Count and summed value of the board's deals per status.
 */
public class BoardTotals {

    /**
     * A primitive, so a status absent from the JSON reads as a count and value of 0.
     */
    @SerializedName("openCount")
    private int openCount;
    @SerializedName("openValue")
    private double openValue;
    @SerializedName("wonCount")
    private int wonCount;
    @SerializedName("wonValue")
    private double wonValue;
    @SerializedName("lostCount")
    private int lostCount;
    @SerializedName("lostValue")
    private double lostValue;

    public int getOpenCount() {
        return openCount;
    }

    public double getOpenValue() {
        return openValue;
    }

    public int getWonCount() {
        return wonCount;
    }

    public double getWonValue() {
        return wonValue;
    }

    public int getLostCount() {
        return lostCount;
    }

    public double getLostValue() {
        return lostValue;
    }
}
