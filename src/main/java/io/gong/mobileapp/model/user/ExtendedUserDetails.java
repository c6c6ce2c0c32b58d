/*
 * Full user profile as parsed from JSON, adding contact data, company type, manager and admin
 * flags, licensed features, permissions and workspaces to the company-aware user record. Feature
 * and permission checks match enum constant names against the server's strings, and getUserDetails
 * strips the profile down to a plain UserDetails.
 */
package io.gong.mobileapp.model.user;

import app.util.AppUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ExtendedUserDetails extends CallUserDetails
{

    /**
     * Each constant maps from the identical JSON string; Gson leaves companyType null for a value
     * not listed here.
     */
    public enum CompanyType
    {
        @SerializedName("TRIAL") TRIAL,
        @SerializedName("PAID_SUBSCRIPTION") PAID_SUBSCRIPTION,
        @SerializedName("BUSINESS_PARTNER") BUSINESS_PARTNER,
        @SerializedName("INACTIVE") INACTIVE,
        @SerializedName("TEST") TEST
    }

    @SerializedName("emailAddress")
    private String emailAddress;

    @SerializedName("ownerOfCalls")
    private boolean ownerOfCalls;

    @SerializedName("companyType")
    private CompanyType companyType;

    @SerializedName("managerId")
    private String managerId;

    @SerializedName("teamManager")
    private boolean teamManager;

    /**
     * licensedFeatures and workspaces start empty, so a response without those keys still yields
     * lists; permissions has no default and stays null when absent.
     */
    @SerializedName("licensedFeatures")
    private List<String> licensedFeatures = new ArrayList<>();

    @SerializedName("workspaces")
    private List<Workspace> workspaces = new ArrayList<>();

    @SerializedName("globalAdmin")
    private boolean globalAdmin;

    @SerializedName("permissions")
    private List<String> permissions;

    @SerializedName("avatarUrl")
    private String avatarUrl;


    public ExtendedUserDetails()
    {
    }

    /**
     * Adds ownership, manager, admin, company type, permissions and managerId to the parent's
     * user-id and company comparison; email, avatar, features and workspaces take no part. Both
     * objects need a non-null permissions list.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        ExtendedUserDetails that = (ExtendedUserDetails) o;
        return ownerOfCalls == that.ownerOfCalls &&
                teamManager == that.teamManager &&
                globalAdmin == that.globalAdmin &&
                companyType == that.companyType &&
                permissions.equals(that.permissions) &&
                Objects.equals(managerId, that.managerId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), ownerOfCalls, companyType, managerId, teamManager, globalAdmin, permissions.hashCode());
    }

    @Override
    public String getFullName()
    {
        return AppUtils.joinNonEmpty(getFirstName(), getLastName(), " ");
    }

    public CompanyType getCompanyType()
    {
        return companyType;
    }

    public String getEmailAddress()
    {
        return emailAddress;
    }

    public String getAvatarUrl()
    {
        return avatarUrl;
    }

    public String getManagerId()
    {
        return managerId;
    }

    public List<String> getPermissions()
    {
        return permissions;
    }

    public List<Workspace> getWorkspaces()
    {
        return workspaces;
    }

    /**
     * Matches the constant's name, for example DEALS against the string "DEALS" in
     * licensedFeatures.
     */
    public boolean hasFeature(LicensedFeature feature)
    {
        return licensedFeatures.contains(feature.name());
    }

    /**
     * Same name matching as hasFeature, against permissions, which must have been present in the
     * response.
     */
    public boolean hasPermission(UserPermission requiredPermission)
    {
        return permissions.contains(requiredPermission.name());
    }

    public boolean isGlobalAdmin()
    {
        return globalAdmin;
    }

    /**
     * Compares the company id against one fixed id; putting the literal first keeps a null id
     * false.
     */
    public boolean isInternalCompany()
    {
        return "262834820328732".equals(getCompanyId());
    }

    public boolean isTeamManager()
    {
        return teamManager;
    }

    @Override
    public String toString() {
        return "ExtendedUserDetails{" +
                "mEmailAddress='" + emailAddress + '\'' +
                ", mOwnerOfCalls=" + ownerOfCalls +
                ", mCompanyType=" + companyType +
                ", mManagerId='" + managerId + '\'' +
                ", mTeamManager=" + teamManager +
                ", mGlobalAdmin=" + globalAdmin +
                ", mPermissions=" + permissions +
                '}';
    }

    /**
     * Copies id, first and last name and title only; the manager flag is not passed, so the copy's
     * isManager is false.
     */
    public UserDetails getUserDetails()
    {
        return new UserDetails(getId(), getFirstName(), getLastName(), getTitle());
    }

}
