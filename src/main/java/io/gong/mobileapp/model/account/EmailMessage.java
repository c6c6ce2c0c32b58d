/*
 * Gson model of a single email message: id, sender, to and cc lists, body and quoted text.
 * Addresses reuse EmailActivity.EmailAddress, so messages and timeline entries expose the same
 * address getters. None of the fields has a default, so an absent key reads as null.
 */
package io.gong.mobileapp.model.account;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class EmailMessage {

    @SerializedName("id")
    private String messageId;

    @SerializedName("from")
    private EmailActivity.EmailAddress sender;

    @SerializedName("to")
    private List<EmailActivity.EmailAddress> recipients;

    @SerializedName("cc")
    private List<EmailActivity.EmailAddress> ccRecipients;

    @SerializedName("body")
    private String body;

    /**
     * Kept apart from body; getQuote returns it exactly as received.
     */
    @SerializedName("quote")
    private String quote;

    public String getBody() {
        return body;
    }

    public List<EmailActivity.EmailAddress> getCcRecipients() {
        return ccRecipients;
    }

    public EmailActivity.EmailAddress getSender() {
        return sender;
    }

    public String getQuote() {
        return quote;
    }

    public List<EmailActivity.EmailAddress> getRecipients() {
        return recipients;
    }
}
