/*
 * Holds the full record of one call as parsed from JSON by Gson, including owner, status,
 * speakers, segments, related calls and the viewer's permissions. Getters that return media or
 * poster links pass the stored paths through ServerConfig.toAbsoluteUrl. The local audio methods
 * ask CallFileStorage for the file kept under this call's id. CallItem's constructor reads many of
 * these getters to build a list row. equals and hashCode cover the same twenty-six fields, leaving
 * out joinCallUrl and userPermissions.
 */
package zalreto;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import datetime.ActivityStartDate;
import io.gong.mobileapp.model.user.CallUserDetails;
import app.network.ServerConfig;
import storage.CallFileStorage;

public class CallDetails {

    /**
     * Keys the local media file in CallFileStorage and is copied into CallItem.
     */
    @SerializedName("id")
    private long id;
    @SerializedName("title")
    private String title;
    @SerializedName("owner")
    private CallUserDetails owner;
    @SerializedName("status")
    private CallStatus status;
    /**
     * getCallContext uses only the first entry, and the list must be non-null when that is called.
     */
    @SerializedName("customerAccounts")
    private List<CallContext> customerAccounts;
    @SerializedName("customerLeads")
    private List<Object> customerLeads;
    /**
     * Primitive, so 0 when the JSON omits it.
     */
    @SerializedName("durationInSeconds")
    private int durationInSeconds;
    @SerializedName("isImported")
    private boolean isImported;
    @SerializedName("callProvider")
    private String callProvider;
    @SerializedName("mediaType")
    private MediaType mediaType;
    /**
     * Stored path; getMediaDetails returns it made absolute.
     */
    @SerializedName("posterPath")
    private String posterPath;
    @SerializedName("numberOfComments")
    private int numberOfComments;
    @SerializedName("epochTimeInfo")
    private ActivityStartDate epochTimeInfo;
    /**
     * Path of the combined media; getVideoUrl makes it absolute and hasMediaUrls checks it.
     */
    @SerializedName("videoAndAudioUrl")
    private String videoAndAudioUrl;
    @SerializedName("audioUrl")
    private String audioUrl;
    /**
     * Full speaker list; getTimelineSpeakers filters it down to speakers with talk time.
     */
    @SerializedName("speakers")
    private List<Speaker> speakers;
    @SerializedName("unIdentifiedSegments")
    private List<CallSegment> unIdentifiedSegments;
    @SerializedName("relatedCalls")
    private List<CallItem> relatedCalls;
    @SerializedName("topicSegments")
    private List<Object> topicSegments;
    @SerializedName("mainTopic")
    private String mainTopic;
    @SerializedName("language")
    private String language;
    @SerializedName("hasSearchSupport")
    private boolean hasSearchSupport;
    /**
     * Boxed, so null when the JSON has no value.
     */
    @SerializedName("externalShareExpirationInDays")
    private Long externalShareExpirationInDays;
    /**
     * Playback position in seconds, returned by getStartPosition; null when absent.
     */
    @SerializedName("lastTimePlayedSec")
    private Float lastTimePlayedSec;
    @SerializedName("listenData")
    private ListenData listenData;
    @SerializedName("joinCallUrl")
    private String joinCallUrl;
    @SerializedName("numberOfChatMessages")
    private int numberOfChatMessages;
    /**
     * Read through getScorecardPermissions; stays null when the JSON has no userPermissions
     * object.
     */
    @SerializedName("userPermissions")
    private CallPermissions userPermissions;

    /**
     * Permission flags from the JSON. Each flag is false when its key is missing, and only
     * fillScorecard has an accessor here.
     */
    public static class CallPermissions {

        @SerializedName("viewCallContent")
        private boolean canViewCallContent;
        @SerializedName("editTitle")
        private boolean canEditTitle;
        @SerializedName("externalShareCall")
        private boolean canShareExternally;
        @SerializedName("addToLibrary")
        private boolean canAddToLibrary;
        @SerializedName("listenLater")
        private boolean canListenLater;
        @SerializedName("fillScorecard")
        private boolean canFillScorecard;
        @SerializedName("accessSfdc")
        private boolean canAccessSfdc;
        @SerializedName("viewAccountPage")
        private boolean canViewAccountPage;
        @SerializedName("manageScorecards")
        private boolean canManageScorecards;
        @SerializedName("purgeCall")
        private boolean canPurgeCall;
        @SerializedName("downloadCallRecording")
        private boolean canDownloadCallRecording;

        public boolean canFill() {
            return canFillScorecard;
        }
    }

    /**
     * Keeps, in order, the speakers whose talk time is above zero; speakers must be non-null.
     * Example: talk times 30, 0 and 12 keep the first and third.
     */
    public List<Speaker> getTimelineSpeakers() {
        List<Speaker> activeSpeakers = new ArrayList<>();
        for (Speaker speaker : speakers) {
            if (speaker.getTalkTime() > 0) {
                activeSpeakers.add(speaker);
            }
        }

        return activeSpeakers;
    }

    /**
     * Returns the hasSearchSupport flag; the language field is not consulted.
     */
    public boolean isLanguageSupported() {
        return hasSearchSupport;
    }

    public boolean isImported() {
        return isImported;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CallDetails that = (CallDetails) o;
        return isImported == that.isImported &&
                hasSearchSupport == that.hasSearchSupport &&
                id == that.id &&
                Objects.equals(title, that.title) &&
                Objects.equals(owner, that.owner) &&
                Objects.equals(status, that.status) &&
                Objects.equals(customerAccounts, that.customerAccounts) &&
                Objects.equals(customerLeads, that.customerLeads) &&
                Objects.equals(durationInSeconds, that.durationInSeconds) &&
                Objects.equals(callProvider, that.callProvider) &&
                Objects.equals(mediaType, that.mediaType) &&
                Objects.equals(posterPath, that.posterPath) &&
                Objects.equals(numberOfComments, that.numberOfComments) &&
                Objects.equals(epochTimeInfo, that.epochTimeInfo) &&
                Objects.equals(videoAndAudioUrl, that.videoAndAudioUrl) &&
                Objects.equals(audioUrl, that.audioUrl) &&
                Objects.equals(speakers, that.speakers) &&
                Objects.equals(unIdentifiedSegments, that.unIdentifiedSegments) &&
                Objects.equals(relatedCalls, that.relatedCalls) &&
                Objects.equals(topicSegments, that.topicSegments) &&
                Objects.equals(mainTopic, that.mainTopic) &&
                Objects.equals(language, that.language) &&
                Objects.equals(externalShareExpirationInDays, that.externalShareExpirationInDays) &&
                Objects.equals(lastTimePlayedSec, that.lastTimePlayedSec) &&
                Objects.equals(listenData, that.listenData) &&
                Objects.equals(numberOfChatMessages, that.numberOfChatMessages);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, title, owner, status, customerAccounts, customerLeads, durationInSeconds, isImported, callProvider, mediaType, posterPath, numberOfComments, epochTimeInfo, videoAndAudioUrl, audioUrl, speakers, unIdentifiedSegments, relatedCalls, topicSegments, mainTopic, language, hasSearchSupport, externalShareExpirationInDays, lastTimePlayedSec, listenData, numberOfChatMessages);
    }

    /**
     * Null stays null; any other stored path is made absolute through ServerConfig.
     */
    public String getAudioUrl() {
        return (audioUrl != null) ? ServerConfig.toAbsoluteUrl(audioUrl) : null;

    }

    public ListenData getListenInfo() {
        return listenData;
    }

    public CallUserDetails getOwner() {
        return owner;
    }

    public String getCallProvider() {
        return callProvider;
    }

    public int getDuration() {
        return durationInSeconds;
    }

    public Long getExternalShareExpirationInDays() {
        return externalShareExpirationInDays;
    }

    public long getId() {
        return id;
    }

    public String getJoinCallUrl() {
        return joinCallUrl;
    }

    public Float getStartPosition() {
        return lastTimePlayedSec;
    }

    /**
     * Returns the path of the audio file CallFileStorage assigns to this call id, whether or not
     * it exists. isAudioDownloaded checks that same file.
     */
    public String getLocalAudioUri(Context context) {
        return CallFileStorage.getMediaFile(context, getId(), MediaType.AUDIO).getPath();
    }

    /**
     * Returns the first customer account, or null when there is none; CallItem's constructor
     * checks for that null before reading the company name.
     */
    public CallContext getCallContext() {
        return !customerAccounts.isEmpty() ? customerAccounts.get(0) : null;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    /**
     * False for AUDIO and also when mediaType is null.
     */
    public boolean isVideoCall() {
        return mediaType == MediaType.VIDEO;
    }

    public int getChatMessageCount() {
        return numberOfChatMessages;
    }

    public int getNumberOfComments() {
        return numberOfComments;
    }

    /**
     * Returns the poster path made absolute, or null when there is no poster path. CallItem's
     * constructor stores this value in its own posterPath.
     */
    public String getMediaDetails() {
        return (posterPath != null) ? ServerConfig.toAbsoluteUrl(posterPath) : null;
    }

    public List<CallItem> getRelatedCalls() {
        return relatedCalls;
    }

    public List<Speaker> getSpeakers() {
        return speakers;
    }

    public CallStatus getStatus() {
        return status;
    }

    public ActivityStartDate getStartTime() {
        return epochTimeInfo;
    }

    @Override
    public String toString() {
        // Limits output to id, title and duration, e.g. "CallDetails [id = 7, title = Demo,
        // duration = 1800]".
        return "CallDetails [id = " + id + ", title = " + title + ", duration = " + durationInSeconds + "]";
    }

    public String getTitle() {
        return title;
    }

    public List<CallSegment> getUnidentifiedSegments() {
        return unIdentifiedSegments;
    }

    public CallPermissions getScorecardPermissions() {
        return userPermissions;
    }

    public String getVideoUrl() {
        return (videoAndAudioUrl != null) ? ServerConfig.toAbsoluteUrl(videoAndAudioUrl) : null;
    }

    /**
     * True only when both the video URL and the audio URL are non-null and non-empty; one missing
     * link gives false.
     */
    public boolean hasMediaUrls() {
        return !TextUtils.isEmpty(getVideoUrl()) && !TextUtils.isEmpty(getAudioUrl());
    }

    /**
     * Checks the disk rather than any field, so the answer changes once the file exists.
     */
    public boolean isAudioDownloaded(Context context) {
        return CallFileStorage.getMediaFile(context, getId(), MediaType.AUDIO).exists();
    }
}
