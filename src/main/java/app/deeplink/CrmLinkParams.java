/*
 * Deep-link parameters naming a CRM record by id and object type, read by Gson from the crm-id and
 * crm-object-type keys alongside the base LinkParams fields. Each getter returns null when its key
 * is absent.
 */
package app.deeplink;

import com.google.gson.annotations.SerializedName;

public class CrmLinkParams extends LinkParams {

    @SerializedName("crm-id")
    private String crmId;

    @SerializedName("crm-object-type")
    private String crmObjectType;


    @Override
    public String toString() {
        return com.google.common.base.MoreObjects.toStringHelper(this).add("mCrmId", this.crmId).add("mCrmObjectType", this.crmObjectType).toString();
    }

    public String getCrmId() {
       return  this.crmId;
    }

    public String getCrmObjectType() {
        return this.crmObjectType;
    }
}
