/*
 * CRM change entry on the account timeline. It holds the opportunity's current stage, amount,
 * probability and close date next to a snapshot of the earlier values, with the kind of change
 * given by subType. Amount formatting is delegated to AppUtils.
 */
package io.gong.mobileapp.model.account;

import app.util.AppUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Java serialization stores only the fields declared here. AccountActivityItem is not Serializable,
 * so its fields, activityType included, come back null.
 */
public class CrmActivity extends AccountActivityItem implements Serializable {
    /**
     * One instance shared by all callers. It prints the month abbreviation in English, a two-digit
     * day and a four-digit year; SimpleDateFormat keeps mutable state, so threads must not use it
     * at the same time.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMM dd, yyyy", Locale.US);

    @SerializedName("subType")
    private Opportunity.OpportunityEventType subType;

    @SerializedName("opportunityId") private String opportunityId;

    @SerializedName("opportunityName") private String opportunityName;

    @SerializedName("ownerNameNow") private String ownerNameNow;

    /**
     * OpportunitySnapshot is Serializable, so the earlier values survive Java serialization
     * together with this object.
     */
    @SerializedName("previous") private Opportunity.OpportunitySnapshot previous;

    @SerializedName("closeDate") private String closeDate;

    /**
     * Boxed, so it is null when the JSON omits it.
     */
    @SerializedName("probability") private Double probability;

    @SerializedName("stage") private String stage;

    /**
     * Kept as the raw string. getFormattedAmount hands this string to AppUtils.formatAmount and
     * does no parsing itself.
     */
    @SerializedName("amount") private String amount;

    /**
     * Primitive, so it is 0 when absent.
     */
    @SerializedName("changeOffset") private long changeOffset;

    public CrmActivity() {
        // Gson uses this constructor, so the type is CRM even without a JSON "type".
        this.activityType = ActivityType.CRM;
    }

    public String getFormattedAmount() {
        return AppUtils.formatAmount(amount);
    }

    public String getCloseDate() {
        return closeDate;
    }

    public String getAmount() {
        return amount;
    }

    public String getOpportunityId() {
        return opportunityId;
    }

    public String getOpportunityName() {
        return opportunityName;
    }

    public Opportunity.OpportunityEventType getSubType() {
        return subType;
    }

    public String getOwnerNameNow() {
        return ownerNameNow;
    }

    public Opportunity.OpportunitySnapshot getPrevious() {
        return previous;
    }

    public Double getProbability() {
        return probability;
    }

    public String getStage() {
        return stage;
    }
}
