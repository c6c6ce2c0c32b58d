/*
 * Abstract base for account timeline entries. Each subclass constructor sets activityType, Gson
 * fills the shared fields, and identity rests only on activityId.
 */
package io.gong.mobileapp.model.account;

import datetime.ActivityStartDate;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public abstract class AccountActivityItem implements Cloneable {
    public enum ActivityType {
        OPPORTUNITY_HEADER,
        @SerializedName("EMAIL")EMAIL,
        @SerializedName("CALL") CALL,
        @SerializedName("CRM") CRM;

    }

    public enum Direction {
        @SerializedName("INBOUND")INBOUND,
        @SerializedName("OUTBOUND")OUTBOUND,
        @SerializedName("NONE")NONE;

    }

    /**
     * Package-private so subclass constructors can set it. Gson runs the no-arg constructor first,
     * then overwrites this with the JSON "type" if one is present.
     */
    @SerializedName("type")
    ActivityType activityType;

    /**
     * super.clone is shallow, so the copy shares dateParts and every other reference. The class is
     * Cloneable, so the catch branch is not reached in practice.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return this;
        }
    }

    @SerializedName("activityId")
    String activityId;

    @SerializedName("accountId")
    private Long accountId;

    @SerializedName("direction")
    private Direction direction;

    @SerializedName("timeZone")
    private String timeZone;

    @SerializedName("dateParts")
    private ActivityStartDate dateParts;

    public Long getAccountId() {
        return accountId;
    }

    public String getId() {
        return activityId;
    }

    public ActivityStartDate getTimestamp() {
        return dateParts;
    }

    public AccountActivityItem.ActivityType getType() {
        return activityType;
    }

    /**
     * False for OUTBOUND, for NONE, and for a null direction.
     */
    public boolean isInbound() {
        return this.direction == AccountActivityItem.Direction.INBOUND;
    }

    @Override
    public int hashCode() {
        // Hashes only the id, to match equals. A null id still hashes: Objects.hash(null) gives
        // 31.
        return Objects.hash(activityId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class must match, so an EmailActivity and a CallActivity with the same id are
        // never equal.
        if (o == null || getClass() != o.getClass()) return false;

        AccountActivityItem that = (AccountActivityItem) o;

        // Needs a non-null activityId on this object, or the call throws NullPointerException.
        return activityId.equals(that.activityId);
    }
}
