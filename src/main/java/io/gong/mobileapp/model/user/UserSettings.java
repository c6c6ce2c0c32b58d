/*
 * Top-level settings response pairing the user's full profile with company settings; either getter
 * returns null when its key was absent.
 */
package io.gong.mobileapp.model.user;

import com.google.gson.annotations.SerializedName;

public class UserSettings
{
    @SerializedName("userDetails")
    private ExtendedUserDetails userDetails;

    @SerializedName("companySettings")
    private CompanySettings companySettings;

    public CompanySettings getCompanySettings()
    {
        return companySettings;
    }

    public ExtendedUserDetails getUserDetails()
    {
        return userDetails;
    }
}
