/*
 * Holds a call's company and opportunity names with two DealStage values, one at call time and one
 * now, parsed from JSON. equals and hashCode cover all four fields and accept nulls.
 */
package zalreto;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class CallContext {
    @SerializedName("companyName")
    private String companyName;
    @SerializedName("opportunityName")
    private String opportunityName;
    @SerializedName("opportunityStatusAtCall")
    private DealStage statusAtCall;
    @SerializedName("opportunityStatusNow")
    private DealStage statusNow;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CallContext that = (CallContext) o;
        return Objects.equals(companyName, that.companyName) &&
                Objects.equals(opportunityName, that.opportunityName) &&
                Objects.equals(statusAtCall, that.statusAtCall) &&
                Objects.equals(statusNow, that.statusNow);
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getOpportunityName() {
        return opportunityName;
    }

    /**
     * Reads the stage stored under opportunityStatusAtCall, while getCurrentStage reads
     * opportunityStatusNow. Either may be null when the JSON omits it.
     */
    public DealStage getStageInCall() {
        return statusAtCall;
    }

    public DealStage getCurrentStage() {
        return statusNow;
    }

    @Override
    public int hashCode() {
        return Objects.hash(companyName, opportunityName, statusAtCall, statusNow);
    }
}
