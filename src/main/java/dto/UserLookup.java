package dto;

import com.google.gson.annotations.SerializedName;

import io.gong.mobileapp.model.user.ExtendedUserDetails;

/**
 * One answer of the user lookup: the email asked for and the company user with that email, or
 * null when there is none.
 */
public class UserLookup {

    @SerializedName("email")
    private String email;
    @SerializedName("user")
    private ExtendedUserDetails user;

    public String getEmail() {
        return email;
    }

    public ExtendedUserDetails getUser() {
        return user;
    }
}
