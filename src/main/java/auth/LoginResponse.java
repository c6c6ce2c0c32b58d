/*
 * Holds the server's reply to a login. parse turns a JSON string into this object with the shared
 * Gson instance, and callers read the tokens, user details and company settings through the
 * getters.
 */
package auth;

import app.util.AppLog;
import app.util.AppUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import io.gong.mobileapp.model.user.CompanySettings;
import io.gong.mobileapp.model.user.ExtendedUserDetails;

public class LoginResponse {

    @SerializedName("refreshToken")
    private String refreshToken;
    @SerializedName("accessToken")
    private String accessToken;
    @SerializedName("offlineAvailabilityMinutes")
    private long offlineAvailabilityMinutes;

    @SerializedName("wrongSignInMethod")
    private boolean wrongSignInMethod;

    @SerializedName("userDetails")
    public ExtendedUserDetails userDetails;

    @SerializedName("companySettings")
    public CompanySettings companySettings;

    /**
     * A null result, as Gson gives for null or empty input, is logged with the raw text and still
     * returned, so callers must check for null.
     */
    public static LoginResponse parse(String responseString) {
        Gson gson = AppUtils.getGson();
        LoginResponse response = gson.fromJson(responseString, LoginResponse.class);
        if (response == null) {
            AppLog.error("Failed to parse LoginResponse json:\n" + responseString);
        }
        return response;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public CompanySettings getCompanySettings() {
        return companySettings;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public ExtendedUserDetails getUserDetails() {
        return userDetails;
    }

    public boolean isWrongSignInMethod() {
        return wrongSignInMethod;
    }

    @Override
	public String toString() {
		// Only the offline minutes and the two tokens appear here; user details, company settings
		// and the wrong-sign-in flag are left out.
		return "Login Data [" + "mOfflineAvailabilityMinutes = " + offlineAvailabilityMinutes + ", mAccessToken = "
				+ accessToken + ", mRefreshToken = " + refreshToken + "]";
	}

}
