/*
 * SSO login body for the callback step, adding the login secret and state strings to the fields
 * its parent already serializes.
 */
package auth;

import com.google.gson.annotations.SerializedName;

public class SsoCallbackLoginRequest extends SsoLoginRequest {

    @SerializedName("gongLoginSecret")
    private String gongLoginSecret;

    @SerializedName("state")
    private String state;

    public SsoCallbackLoginRequest(LoginProvider loginProvider, String gongLoginSecret, String state) {
        super(loginProvider);
        this.gongLoginSecret = gongLoginSecret;
        this.state = state;
    }
}
