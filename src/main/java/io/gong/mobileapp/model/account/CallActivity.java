/*
 * Call entry on the account timeline. The JSON status sits on this class, while title, duration
 * and the two participants sit in a nested extended-data object. The public getters reach that
 * data through static accessors on the private nested class. Two boolean flags, reviewed and
 * flagged, are read and written by callers under the names collapsed and lastScheduled.
 */
package io.gong.mobileapp.model.account;

import zalreto.CallStatus;

import com.google.gson.annotations.SerializedName;

import java.util.HashSet;
import java.util.Set;

public class CallActivity extends AccountActivityItem {
    @SerializedName("status")
    private CallStatus callStatus;

    @SerializedName("callAccountActivityExtendedData")
    private CallExtendedData callExtendedData = new CallExtendedData();

    private boolean reviewed;
    private boolean flagged;

    public CallActivity() {
        // Gson runs this no-arg constructor, so the type is CALL even when the JSON has no "type".
        this.activityType = ActivityType.CALL;
    }

    public CallParticipant getCallOwner() {
        return CallExtendedData.getCallOwner(callExtendedData);
    }

    public CallParticipant getCallWith() {
        return CallExtendedData.getCallWith(callExtendedData);
    }

    public Double getDuration() {
        return CallExtendedData.getDuration(callExtendedData);
    }

    public String getTitle() {
        return CallExtendedData.getTitle(callExtendedData);
    }

    /**
     * Reads the reviewed flag, which is the same field setCollapsed writes.
     */
    public boolean isCollapsed() {
        return this.reviewed;
    }

    public boolean isLastScheduled() {
        return this.flagged;
    }

    /**
     * True for every status other than COMPLETED and CANCELLED, including a null status.
     */
    public boolean isScheduled() {
        return this.callStatus != CallStatus.COMPLETED && this.callStatus != CallStatus.CANCELLED;
    }

    public void setCollapsed(boolean reviewed) {
        this.reviewed = reviewed;
    }

    public void setLastScheduled(boolean flagged) {
        this.flagged = flagged;
    }

    /**
     * Mirrors the nested JSON object. Its static accessors take the instance explicitly and throw
     * if it is null.
     */
    private static class CallExtendedData {
        @SerializedName("title")
        private String title;

        @SerializedName("duration")
        private Double duration;

        @SerializedName("callOwner")
        private CallParticipant callOwner;

        @SerializedName("callWith")
        private CallParticipant callWith;

        /**
         * Starts as an empty set, so the field is not null when the JSON leaves the key out.
         */
        @SerializedName("emailUs")
        private Set<String> emailUs = new HashSet();

        @SerializedName("emailsThem")
        private Set<String> emailsThem = new HashSet();

        static CallParticipant getCallOwner(CallExtendedData callExtendedData) {
            return callExtendedData.callOwner;
        }

        static CallParticipant getCallWith(CallExtendedData callExtendedData) {
            return callExtendedData.callWith;
        }

        static Double getDuration(CallExtendedData callExtendedData) {
            return callExtendedData.duration;
        }

        static String getTitle(CallExtendedData callExtendedData) {
            return callExtendedData.title;
        }
    }

    /**
     * Person on a call. Only name, title and company name have getters.
     */
    public static class CallParticipant {


        public String getCompanyName() {
            return companyName;
        }

        public String getFullName() {
            return fullName;
        }

        public String getTitle() {
            return title;
        }

        /**
         * Primitive, so an omitted id stays 0.
         */
        @SerializedName("id")
        private long participantId;

        @SerializedName("name")
        private String fullName;

        @SerializedName("title")
        private String title;

        @SerializedName("companyName")
        private String companyName;

        @SerializedName("email")
        private String email;

        @SerializedName("imageUrl")
        private String imageUrl;

        /**
         * Mapped from the JSON key "isHost", and false when absent.
         */
        @SerializedName("isHost")
        private boolean isHost;
    }
}
