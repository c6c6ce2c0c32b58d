/*
 * Email entry on the account timeline: subject, sender, recipients, a synopsis and tags, with type
 * EMAIL fixed by the constructor. The nested EmailAddress class is also reused by EmailMessage.
 */
package io.gong.mobileapp.model.account;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class EmailActivity extends AccountActivityItem {

    @SerializedName("subject")
    private String subject;

    @SerializedName("from")
    private EmailAddress sender;

    @SerializedName("recipientEmails")
    private List<EmailAddress> recipientEmails = new ArrayList();

    @SerializedName("synopsis")
    private String synopsis;

    /**
     * No default, so getEmailTags returns null when the JSON has no tags.
     */
    @SerializedName("emailTags")
    private List<String> emailTags;

    public List<String> getEmailTags() {
        return emailTags;
    }

    public EmailAddress getFrom() {
        return sender;
    }

    public List<EmailAddress> getTo() {
        return recipientEmails;
    }

    public String getSubject() {
        return subject;
    }

    public String getSynopsis() {
        return synopsis;
    }

    public EmailActivity() {
        this.activityType = ActivityType.EMAIL;
    }

    public static class EmailAddress {
        public String getCompanyName() {
            return companyName;
        }

        public String getDisplayName() {
            // TextUtils.isEmpty is true for null or "", so either case falls back to the email,
            // which may itself be null. A name of only spaces counts as non-empty and is returned.
            return !TextUtils.isEmpty(this.name) ? this.name : email;
        }

        public String getAddress() {
            return email;
        }

        public String getName() {
            return name;
        }

        public String getTitle() {
            return title;
        }

        @SerializedName("name")
        private String name;

        @SerializedName("title")
        private String title;

        @SerializedName("companyName")
        private String companyName;

        @SerializedName("email")
        private String email;
    }
}
