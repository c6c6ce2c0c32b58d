package auth;

import com.google.gson.annotations.SerializedName;

/**
 * The answer to an SSO sign-in request: the provider URL to open and the state to check on the
 * way back, or an error code (e.g. "auth.expired").
 */
public class SsoResponse {

    @SerializedName("error")
    private String error;
    @SerializedName("state")
    private String state;
    @SerializedName("url")
    private String url;

    public String getError() {
        return error;
    }

    public String getState() {
        return state;
    }

    public String getUrl() {
        return url;
    }
}
