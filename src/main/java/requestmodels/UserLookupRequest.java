package requestmodels;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body of the user lookup: the email addresses to find in the company.
 */
public class UserLookupRequest {

    @SerializedName("emailAddresses")
    private final List<String> emailAddresses;

    public UserLookupRequest(List<String> emailAddresses) {
        this.emailAddresses = emailAddresses;
    }
}
