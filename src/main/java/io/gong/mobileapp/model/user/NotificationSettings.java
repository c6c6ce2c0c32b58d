/*
 * Holds five boolean switches, one per event kind named by its JSON key, read and written by Gson
 * under the keys shown. Four of the flags have a getter and setter pair; the call-completed flag
 * travels through serialization and toString.
 */
package io.gong.mobileapp.model.user;

import com.google.gson.annotations.SerializedName;

public class NotificationSettings
{
    /**
     * Every flag defaults to false when its key is missing from the JSON, since primitives keep
     * their zero value.
     */
    @SerializedName("callCompletedEnabled")
    private boolean callCompletedEnabled;

    @SerializedName("feedbackRequestedEnabled")
    private boolean feedbackRequestedEnabled;

    @SerializedName("callSharedEnabled")
    private boolean callSharedEnabled;

    @SerializedName("newCommentsOnCallEnabled")
    private boolean newCommentsOnCallEnabled;

    @SerializedName("userMentionedInCommentEnabled")
    private boolean userMentionedInCommentEnabled;


        /**
         * Builds the text with Guava's MoreObjects.toStringHelper; three labels keep an m prefix
         * while the last two use the bare field names.
         */
        @Override
        public String toString()
        {
            return com.google.common.base.MoreObjects.toStringHelper(this)
                                 .add("mCallCompletedEnabled", callCompletedEnabled)
                                 .add("mFeedbackRequestedEnabled", feedbackRequestedEnabled)
                                 .add("mCallSharedEnabled", callSharedEnabled)
                                 .add("newCommentsOnCallEnabled", newCommentsOnCallEnabled)
                                 .add("userMentionedInCommentEnabled", userMentionedInCommentEnabled)
                                 .toString();
        }

    public boolean isCallSharedEnabled()
    {
        return callSharedEnabled;
    }

    public boolean isFeedbackRequestedEnabled()
    {
        return feedbackRequestedEnabled;
    }

    public boolean isNewCommentsOnCallEnabled()
    {
        return newCommentsOnCallEnabled;
    }

    public boolean isUserMentionedInCommentEnabled()
    {
        return userMentionedInCommentEnabled;
    }

    /**
     * Setters only change this in-memory object; sending the change anywhere is up to the caller.
     */
    public void setCallSharedEnabled(boolean callSharedEnabled)
    {
        this.callSharedEnabled = callSharedEnabled;
    }

    public void setFeedbackRequestedEnabled(boolean feedbackRequestedEnabled)
    {
        this.feedbackRequestedEnabled = feedbackRequestedEnabled;
    }

    public void setNewCommentsOnCallEnabled(boolean newCommentsOnCallEnabled)
    {
        this.newCommentsOnCallEnabled = newCommentsOnCallEnabled;
    }

    public void setUserMentionedInCommentEnabled(boolean userMentionedInCommentEnabled)
    {
        this.userMentionedInCommentEnabled = userMentionedInCommentEnabled;
    }
}
