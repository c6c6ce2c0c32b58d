/*
 * Holds a deal stage's name, amount and closed and won flags, parsed from JSON; only the name has
 * a getter.
 */
package zalreto;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class DealStage {
    @SerializedName("stage")
    private String stage;
    /**
     * Boxed, so null when absent; equals compares it with Objects.equals.
     */
    @SerializedName("amount")
    private Integer amount;
    @SerializedName("isClosed")
    private boolean closed;
    @SerializedName("isWon")
    private boolean won;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DealStage dealStage = (DealStage) o;
        return closed == dealStage.closed &&
                won == dealStage.won &&
                Objects.equals(stage, dealStage.stage) &&
                Objects.equals(amount, dealStage.amount);
    }

    /**
     * Covers the four fields equals compares, keeping CallContext's hashing consistent with its
     * equality.
     */
    @Override
    public int hashCode() {
        return Objects.hash(stage, amount, closed, won);
    }

    public String getName() {
        return stage;
    }
}
