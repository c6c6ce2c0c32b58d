package app.deeplink;

import com.google.gson.annotations.SerializedName;

public class OpportunityLinkParams extends LinkParams {


    @SerializedName("type")
    private String type;

    @SerializedName("opportunity-id")
    private String opportunityId;

    @Override
    public String toString() {
        // Lists only this class's fields, not the inherited ones.
        return i8.h_2.b(this).d("mType", this.type).d("mOpportunityId", this.opportunityId).toString();
    }
}
