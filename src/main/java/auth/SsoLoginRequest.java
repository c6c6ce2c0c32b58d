/*
 * Builds the JSON body that starts an SSO login. The application key and client type are copied
 * from ServerApi statics as each instance is created, and the provider is written under its
 * annotated name.
 */
package auth;

import app.server.api.ServerApi;

import com.google.gson.annotations.SerializedName;

public class SsoLoginRequest {

    @SerializedName("applicationKey")
    private final String applicationKey = ServerApi.secretKey;

    @SerializedName("clientType")
    private final String clientType = ServerApi.platform;

    @SerializedName("loginProvider")
    private final LoginProvider loginProvider;

    @SerializedName("oktaEmail")
    private final String oktaEmail;

    /**
     * Leaves the email null for logins that supply none.
     */
    public SsoLoginRequest(LoginProvider loginProvider) {
        this(loginProvider, null);
    }

    public SsoLoginRequest(LoginProvider loginProvider, String oktaEmail) {
        this.loginProvider = loginProvider;
        this.oktaEmail = oktaEmail;
    }

    /**
     * Each constant's SerializedName equals its providerName, so Gson output and getProviderName
     * give the same text; for example, CUSTOM_OIDC becomes "Custom OIDC", with a space.
     */
    public enum LoginProvider {
        @SerializedName("Okta")
        CUSTOM_SAML("Okta"),
        @SerializedName("GoogleApps")
        GOOGLE_APPS("GoogleApps"),
        @SerializedName("Office365")
        OFFICE_365("Office365"),
        @SerializedName("Salesforce")
        SALESFORCE("Salesforce"),
        @SerializedName("Custom OIDC")
        CUSTOM_OIDC("Custom OIDC");

        private final String providerName;

        LoginProvider(String providerName) {
            this.providerName = providerName;
        }

        public String getProviderName() {
            return providerName;
        }
    }
}
