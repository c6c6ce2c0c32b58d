/*
 * Deep-link parameters carrying an opportunity id and a type string, read by Gson from the
 * opportunity-id and type keys. The class exposes them only through toString.
 */
package app.deeplink;

import com.google.gson.annotations.SerializedName;

public class OpportunityLinkParams extends LinkParams {


    @SerializedName("type")
    private String type;

    @SerializedName("opportunity-id")
    private String opportunityId;

    @Override
    public String toString() {
        return com.google.common.base.MoreObjects.toStringHelper(this).add("mType", this.type).add("mOpportunityId", this.opportunityId).toString();
    }
}
