/*
 * Gson model of one account payload: CRM and record-kind enums, identity strings, opportunities,
 * and a first page of activities grouped under string keys. Reading firstPage needs the activity
 * adapter, because its items are abstract. Every getter returns the stored field as is, except
 * getId, which parses the string id again on each call.
 */
package io.gong.mobileapp.model.account;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class Account {
    public enum CrmType {
        @SerializedName("SALESFORCE")SALESFORCE,
        @SerializedName("HUBSPOT")HUBSPOT,
        @SerializedName("MICROSOFT_DYNAMICS")MICROSOFT_DYNAMICS

    }

    /**
     * Gson sets an enum field to null when the JSON name matches no constant, so this can be null
     * as well as absent.
     */
    public CrmType getCrmType() {
        return crmType;
    }

    @SerializedName("crmType")
    private CrmType crmType;

    @SerializedName("crmObjectType")
    private AccountType crmObjectType;

    public enum AccountType {
        @SerializedName("ACCOUNT")
        ACCOUNT,
        @SerializedName("LEAD")
        LEAD;

    }
    @SerializedName("id")
    private String accountId;

    @SerializedName("name")
    private String accountName;

    @SerializedName("companyId")
    private String companyId;

    @SerializedName("companyName")
    private String companyName;

    @SerializedName("crmUrl")
    private String crmUrl;

    @SerializedName("opportunities")
    private List<Opportunity> opportunities;

    /**
     * Declared as List<Object>, so Gson fills it with generic maps, lists, strings, numbers and
     * booleans rather than typed objects.
     */
    @SerializedName("pages")
    private List<Object> pages;

    /**
     * The values hold abstract AccountActivityItem items, so Gson needs AccountActivityDeserializer
     * or another adapter registered to read this map.
     */
    @SerializedName("firstPage")
    private Map<String, List<AccountActivityItem>> firstPage;

    @SerializedName("defaultOpportunity")
    private Opportunity defaultOpportunity;

    public Opportunity getDefaultOpportunity() {
        return defaultOpportunity;
    }

    /**
     * Returns the firstPage map itself, so changes a caller makes are seen by everyone holding
     * this account.
     */
    public Map<String, List<AccountActivityItem>> getActivities() {
        return firstPage;
    }

    /**
     * For example, "42" gives 42L; a null or non-numeric id throws NumberFormatException on every
     * call.
     */
    public long getId() {
        return Long.parseLong(accountId);
    }

    public String getName() {
        return accountName;
    }

    public List<Opportunity> getOpportunities() {
        return opportunities;
    }

}
