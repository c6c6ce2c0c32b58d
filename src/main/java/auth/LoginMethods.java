package auth;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The sign-in methods allowed for an email address, with the names of the company's own SAML
 * and OIDC providers and the company subdomain for a password sign-in.
 */
public class LoginMethods {

    @SerializedName("methods")
    private List<LoginMethod> methods;
    @SerializedName("oidcName")
    private String oidcName;
    @SerializedName("samlName")
    private String samlName;
    @SerializedName("companySubdomain")
    private String companySubdomain;

    /**
     * True when at least one method is allowed.
     */
    public boolean isValid() {
        return methods != null && !methods.isEmpty();
    }

    public List<LoginMethod> getMethods() {
        return methods;
    }

    public String getOidcName() {
        return oidcName;
    }

    public String getSamlName() {
        return samlName;
    }

    /**
     * The company subdomain the password sign-in goes to.
     */
    public String toLoginMethods() {
        return companySubdomain;
    }
}
