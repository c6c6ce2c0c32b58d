/*
 * Gson target for a token refresh reply, holding only the new access token read from the
 * accessToken key.
 */
package auth;

import com.google.gson.annotations.SerializedName;

public class RefreshTokenResponse {

    @SerializedName("accessToken")
    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public String toString() {
        return "RefreshTokenResponse{" +
                "mAccessToken='" + accessToken + '\'' +
                '}';
    }
}
