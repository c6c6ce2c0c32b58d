/*
 * Gson model of a CRM opportunity. The fields ending in "Now" hold current values, and
 * activityTimeline holds the entries shown under the opportunity. Equality and hashing rest on the
 * id alone. OpportunityEventType and OpportunitySnapshot are the types that CrmActivity uses for
 * its change kind and earlier values.
 */
package io.gong.mobileapp.model.account;

import board.Resettable;
import datetime.ActivityStartDate;
import app.util.AppUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Opportunity {

    /**
     * Returns the live list, not a copy.
     */
    public List<Resettable> getActivityTimeline() {
        return activityTimeline;
    }

    /**
     * Boxed Double taken from amountNowValue. It is null when absent, so unboxing it would throw.
     */
    public Double getAmount() {
        return amountNowValue;
    }

    @SerializedName("id")
    private String opportunityId;

    @SerializedName("name")
    private String opportunityName;

    @SerializedName("crmUrl")
    private String crmUrl;

    @SerializedName("crmType")
    private Account.CrmType crmType;

    /**
     * Primitive booleans, so isClosed and isWon are false when the JSON omits them.
     */
    @SerializedName("isClosed")
    private boolean isClosed;

    @SerializedName("isWon")
    private boolean isWon;

    @SerializedName("ownerNameNow")
    private String ownerNameNow;

    @SerializedName("ownerPhotoNow")
    private String ownerPhotoNow;

    /**
     * Returned by getCloseDate under that shorter name.
     */
    @SerializedName("closeDateNow")
    private ActivityStartDate closeDateNow;

    public ActivityStartDate getCloseDate() {
        return closeDateNow;
    }

    @SerializedName("stageNow")
    private String stageNow;

    @SerializedName("probabilityNow")
    private Double probabilityNow;

    @SerializedName("amountNowValue")
    private Double amountNowValue;

    /**
     * Starts as an empty list, so getActivityTimeline is not null when the key is omitted.
     */
    @SerializedName("activityTimeline")
    private List<Resettable> activityTimeline = new ArrayList();

    public String getId() {
        return opportunityId;
    }

    public String getName() {
        return opportunityName;
    }

    public String getOwner() {
        return ownerNameNow;
    }

    public String getStage() {
        return stageNow;
    }

    public boolean isClosed() {
        return isClosed;
    }

    @Override
    public int hashCode() {
        // Hashes only the id, to match equals.
        return Objects.hash(opportunityId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class must match, and the id must be non-null on this object, or equals
        // throws.
        if (o == null || getClass() != o.getClass()) return false;

        Opportunity that = (Opportunity) o;

        return opportunityId.equals(that.opportunityId);
    }

    public boolean isWon() {
        return isWon;
    }

    /**
     * Each constant's JSON name equals its constant name. Gson reads any other name as null.
     */
    public enum OpportunityEventType {
        @SerializedName("NEW") NEW, @SerializedName("CHANGE") CHANGE, @SerializedName(
            "OVERDUE_CLOSE_DATE") OVERDUE_CLOSE_DATE, @SerializedName("WON_CLOSE_DATE") WON_CLOSE_DATE, @SerializedName(
            "LOST_CLOSE_DATE") LOST_CLOSE_DATE, @SerializedName("FUTURE_CLOSE_DATE") FUTURE_CLOSE_DATE;
    }

    /**
     * Earlier stage, amount, close date and probability of an opportunity. All four fields are
     * String or Double, so the whole snapshot serializes.
     */
    public static class OpportunitySnapshot implements Serializable {
        public String getFormattedAmount() {
            // Hands the raw amount string to AppUtils.formatAmount, the same path CrmActivity
            // uses.
            return AppUtils.formatAmount(amount);
        }

        public String getCloseDate() {
            return closeDate;
        }

        public String getAmount() {
            return amount;
        }

        public Double getProbability() {
            return probability;
        }

        public String getStage() {
            return stage;
        }

        @SerializedName("stage")
        private String stage;

        @SerializedName("amount")
        private String amount;

        @SerializedName("closeDate")
        private String closeDate;

        @SerializedName("probability")
        private Double probability;
    }
}
