/*
 * Adds company name and id to the basic user record parsed from JSON, and extends equality,
 * hashing and text output to cover them. ExtendedUserDetails builds on it and reads the company id
 * through getCompanyId.
 */
package io.gong.mobileapp.model.user;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class CallUserDetails extends UserDetails
{
    @SerializedName("companyName")
    String mCompanyName;

    @SerializedName("companyId")
    String mCompanyId;

    public CallUserDetails()
    {
    }

    /**
     * Requires the exact same runtime class, so it never equals a plain UserDetails; the parent
     * check compares user ids before the company fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        CallUserDetails that = (CallUserDetails) o;
        return Objects.equals(mCompanyName, that.mCompanyName) &&
                Objects.equals(mCompanyId, that.mCompanyId);
    }

    public String getCompanyId()
    {
        return mCompanyId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), mCompanyName, mCompanyId);
    }

    public String getCompanyName()
    {
        return mCompanyName;
    }

    @Override
    public String toString() {
        return "CallUserDetails{" +
                "mCompanyName='" + mCompanyName + '\'' +
                ", mCompanyId='" + mCompanyId + '\'' +
                '}';
    }
}
