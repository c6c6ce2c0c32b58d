package auth;

import com.google.gson.annotations.SerializedName;

/**
 * A way of signing in that a company can allow.
 */
public enum LoginMethod {
    @SerializedName("GONG") GONG,
    @SerializedName("GOOGLE") GOOGLE,
    @SerializedName("MICROSOFT") MICROSOFT,
    @SerializedName("SALESFORCE") SALESFORCE,
    @SerializedName("CUSTOM_SAML") CUSTOM_SAML,
    @SerializedName("CUSTOM_OIDC") CUSTOM_OIDC
}
