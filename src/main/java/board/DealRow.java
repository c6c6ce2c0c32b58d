/*
 * Holds one deal of a board as Gson reads it, plus two values Gson does not read: the field values
 * and the id of the board the deal came from. getFieldValues hands out the live list, so changes
 * to it show up in this row's equality and hash.
 */
package board;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import deals.DealStatus;
import io.gong.mobileapp.model.deals.FieldValue;

/**
 * One deal of a board. Its "fieldValues" arrive as a raw array matched to the board's field
 * descriptors, so they are not mapped here: DealBoardDetailsDeserializer fills fieldValues.
 */
public class DealRow implements DealItem {

    /**
     * A numeric string; DealsAdapter uses it as the stable row id.
     */
    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    /**
     * A primitive, so an absent accountId reads as 0, while a boxed field like amount stays null.
     */
    @SerializedName("accountId")
    private long accountId;
    @SerializedName("accountName")
    private String accountName;
    /**
     * May be null when the server sends no amount.
     */
    @SerializedName("amount")
    private Double amount;
    @SerializedName("status")
    private DealStatus status;
    @SerializedName("warnings")
    private List<String> warnings;
    @SerializedName("activityTimeline")
    private List<Resettable> activityTimeline;

    /**
     * Transient, so Gson skips it and the empty list from the initializer stays until it is
     * filled.
     */
    private transient List<FieldValue> fieldValues = new ArrayList<>();
    /**
     * 0 until setBoardId is called, since Gson skips transient fields.
     */
    private transient long boardId;

    public DealRow() {
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getAccountId() {
        return accountId;
    }

    public String getAccountName() {
        return accountName;
    }

    public Double getAmount() {
        return amount;
    }

    public DealStatus getStatus() {
        return status;
    }

    public List<String> getWarnings() {
        return warnings;
    }

    public List<Resettable> getActivityTimeline() {
        return activityTimeline;
    }

    /**
     * Replaces the whole timeline list rather than changing the current one.
     */
    public void setActivityTimeline(List<Resettable> activityTimeline) {
        this.activityTimeline = activityTimeline;
    }

    public List<FieldValue> getFieldValues() {
        return fieldValues;
    }

    public long getBoardId() {
        return boardId;
    }

    public void setBoardId(long boardId) {
        this.boardId = boardId;
    }

    /**
     * Compares all ten fields, including the two transient ones, so the same deal loaded for two
     * boards is not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class must match, so a subclass instance never equals a DealRow.
        if (o == null || getClass() != o.getClass()) return false;
        DealRow that = (DealRow) o;
        return accountId == that.accountId &&
                boardId == that.boardId &&
                Objects.equals(id, that.id) &&
                Objects.equals(name, that.name) &&
                Objects.equals(accountName, that.accountName) &&
                Objects.equals(amount, that.amount) &&
                status == that.status &&
                Objects.equals(warnings, that.warnings) &&
                Objects.equals(activityTimeline, that.activityTimeline) &&
                Objects.equals(fieldValues, that.fieldValues);
    }

    /**
     * Hashes the same ten fields equals compares, so equal rows give equal hashes; the hash
     * follows later changes to the lists.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, name, accountId, accountName, amount, status, warnings, activityTimeline, fieldValues, boardId);
    }
}
