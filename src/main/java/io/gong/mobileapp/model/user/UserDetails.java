/*
 * Basic user record parsed from JSON and Serializable; identity rests on the user id alone, so two
 * records with different names but the same id are equal and hash alike.
 */
package io.gong.mobileapp.model.user;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

public class UserDetails implements Serializable
{

    @SerializedName("id")
    String userId;

    @SerializedName("firstName")
    String firstName;

    @SerializedName("lastName")
    String lastName;

    @SerializedName("title")
    String title;

    @SerializedName("isManager")
    boolean manager;

    public UserDetails()
    {
    }

    /**
     * Only userId counts here, and it must be non-null; subclasses add their own fields after
     * calling this.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserDetails that = (UserDetails) o;
        return userId.equals(that.userId);
    }

    /**
     * Takes the first character of each non-empty name part, for example Ana and Lee give AL, Ana
     * with no last name gives A, and no names give an empty string.
     */
    public String getInitials()
    {
        String initials = "";

        String firstName = getFirstName();
        String lastName = getLastName();
        if (!TextUtils.isEmpty(firstName))
        {
            initials += firstName.charAt(0);
        }
        if (!TextUtils.isEmpty(lastName))
        {
            initials += lastName.charAt(0);
        }

        return initials;
    }

    public UserDetails(String userId, String firstName, String lastName, String title)
    {

        this.userId = userId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.title = title;
    }

    public String getFirstName()
    {
        return firstName;
    }

    /**
     * Joins with one space even when a part is missing, so a null last name shows as the text
     * null; ExtendedUserDetails overrides this.
     */
    public String getFullName()
    {
        return getFirstName() + " " + getLastName();
    }

    public String getId()
    {
        return userId;
    }

    public String getLastName()
    {
        return lastName;
    }

    public String getTitle()
    {
        return title;
    }

    public boolean isManager()
    {
        return manager;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(userId);
    }

    @Override
    public String toString()
    {
        return "UserDetails{" +
                "mId=" + userId +
                ", mFirstName='" + firstName + '\'' +
                ", mLastName='" + lastName + '\'' +
                ", mTitle='" + title + '\'' +
                '}';
    }
}
