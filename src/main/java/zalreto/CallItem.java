/*
 * Represents one row of a call list. An item is filled by Gson from JSON, built from a
 * CallDetails, copied from another item, or made as a hit-count header through the (int, String)
 * constructor. The header keeps its query and hit count in transient fields, so both Java
 * serialization and Gson skip them. Listened state combines the parsed listenData progress with a
 * transient override flag. equals and hashCode use the same fourteen fields.
 */
package zalreto;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import datetime.ActivityStartDate;
import io.gong.mobileapp.model.search.TranscriptHit;
import io.gong.mobileapp.model.user.UserDetails;
import app.network.ServerConfig;

public class CallItem implements Serializable {

    /**
     * Search text set only by the header constructor; null on every other item.
     */
    private transient String query;
    /**
     * -1 means the item is a call, not the hit-count header. Only the (int, String) constructor sets it.
     */
    private transient int totalHits = -1;
    /**
     * Transcript matches returned by getTranscriptHits; the copy constructor shares the same list.
     */
    @SerializedName("searchFragments")
    private List<TranscriptHit> searchFragments;

    @SerializedName("id")
    private long id;

    @SerializedName("title")
    private String title;

    @SerializedName("owner")
    private UserDetails owner;

    @SerializedName("status")
    private CallStatus status;

    @SerializedName("accountOrLeadName")
    private String accountOrLeadName;

    /**
     * Primitive, so 0 when the JSON omits it; the CallDetails constructor takes it from its
     * caller.
     */
    @SerializedName("opportunityAmount")
    private int opportunityAmount;

    @SerializedName("durationInSeconds")
    private int durationInSeconds;

    @SerializedName("isImported")
    private boolean isImported;

    @SerializedName("callProvider")
    private String callProvider;

    @SerializedName("mediaType")
    private MediaType mediaType;

    @SerializedName("posterPath")
    private String posterPath;

    @SerializedName("numberOfComments")
    private int numberOfComments;

    @SerializedName("epochTimeInfo")
    private ActivityStartDate epochTimeInfo;

    @SerializedName("joinCallUrl")
    private String joinCallUrl;

    /**
     * Progress source for isListened; when null, only the override counts.
     */
    @SerializedName("listenData")
    private ListenData listenData;

    /**
     * Forces isListened to true when set. Being transient, it starts false on items read from
     * JSON.
     */
    private transient boolean listenOverride = false;

    @SerializedName("opportunityStage")
    private String opportunityStage;

    /**
     * Compared in equals and copied by the copy constructor, but the CallDetails constructor
     * leaves it null.
     */
    @SerializedName("callMediaStreamUrlPrefix")
    private String callMediaStreamUrlPrefix;

    public CallItem() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CallItem that = (CallItem) o;
        // totalHits takes part in equality and hashing, so a hit-count header and a call row
        // with otherwise equal fields count as different.
        return opportunityAmount == that.opportunityAmount &&
                durationInSeconds == that.durationInSeconds &&
                isImported == that.isImported &&
                numberOfComments == that.numberOfComments &&
                id == that.id &&
                Objects.equals(title, that.title) &&
                Objects.equals(owner, that.owner) &&
                status == that.status &&
                Objects.equals(accountOrLeadName, that.accountOrLeadName) &&
                Objects.equals(callProvider, that.callProvider) &&
                Objects.equals(mediaType, that.mediaType) &&
                Objects.equals(callMediaStreamUrlPrefix, that.callMediaStreamUrlPrefix) &&
                Objects.equals(epochTimeInfo, that.epochTimeInfo) &&
                (totalHits == that.totalHits);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal items hash alike; totalHits is among
        // them.
        return Objects.hash(id, title, owner, status, accountOrLeadName, opportunityAmount, durationInSeconds, isImported, callProvider, mediaType, callMediaStreamUrlPrefix, numberOfComments, epochTimeInfo, totalHits);
    }

    public CallItem(int totalHits, String query) {
        this.totalHits = totalHits;
        this.query = query;
        // A fixed id, so every header with the same hit count compares equal; its other fields
        // keep their defaults.
        id = 1426328708;
    }

    public CallItem(CallDetails callDetails, int opportunityAmount) {
        id = callDetails.getId();
        title = callDetails.getTitle();
        owner = callDetails.getOwner();
        status = callDetails.getStatus();
        // Only a non-empty company name is copied, so an empty or missing one leaves
        // accountOrLeadName null.
        if (callDetails.getCallContext() != null && !TextUtils.isEmpty(callDetails.getCallContext().getCompanyName())) {
            accountOrLeadName = callDetails.getCallContext().getCompanyName();
        }
        this.opportunityAmount = opportunityAmount;
        durationInSeconds = callDetails.getDuration();
        isImported = callDetails.isImported();
        callProvider = callDetails.getCallProvider();
        mediaType = callDetails.getMediaType();
        posterPath = callDetails.getMediaDetails();
        numberOfComments = callDetails.getNumberOfComments();
        epochTimeInfo = callDetails.getStartTime();
        joinCallUrl = callDetails.getJoinCallUrl();
        listenData = callDetails.getListenInfo();
        // Sets the override from the progress at construction; isListened also reads the progress
        // later.
        listenOverride = listenData != null && listenData.getProgress() > 0;
    }

    /**
     * Copy constructor. totalHits, query and joinCallUrl are not copied, so the copy has
     * totalHits -1. Lists and owner are shared by reference.
     */
    public CallItem(CallItem otherCall) {
        id = otherCall.id;
        title = otherCall.title;
        owner = otherCall.owner;
        status = otherCall.status;
        accountOrLeadName = otherCall.accountOrLeadName;
        opportunityAmount = otherCall.opportunityAmount;
        opportunityStage = otherCall.opportunityStage;
        durationInSeconds = otherCall.durationInSeconds;
        isImported = otherCall.isImported;
        callProvider = otherCall.callProvider;
        mediaType = otherCall.mediaType;
        posterPath = otherCall.posterPath;
        callMediaStreamUrlPrefix = otherCall.callMediaStreamUrlPrefix;
        numberOfComments = otherCall.numberOfComments;
        epochTimeInfo = otherCall.epochTimeInfo;
        searchFragments = otherCall.searchFragments;
        listenData = otherCall.listenData;
        listenOverride = otherCall.listenOverride;
    }

    public String getAccountOrLeadName() {
        return accountOrLeadName;
    }

    /**
     * True when progress is above zero or the override is set. Example: progress 0 with the
     * override false gives false, and after setListenOverride(true) it gives true while progress
     * stays 0.
     */
    public boolean isListened() {
        return ((listenData != null && listenData.getProgress() > 0) || listenOverride);
    }

    public int getDurationSec() {
        return durationInSeconds;
    }

    public long getId() {
        return id;
    }

    public String getJoinUrl() {
        return joinCallUrl;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public int getCommentCount() {
        return numberOfComments;
    }

    public int getOpportunityAmount() {
        return opportunityAmount;
    }

    public String getOpportunityStage() {
        return opportunityStage;
    }

    public UserDetails getOwner() {
        return owner;
    }

    /**
     * Null stays null; otherwise the poster path goes through ServerConfig.toAbsoluteUrl.
     */
    public String getThumbnailUrl() {
        return (posterPath != null) ? ServerConfig.toAbsoluteUrl(posterPath) : null;
    }

    public String getQuery() {
        return query;
    }

    public CallStatus getStatus() {
        return status;
    }

    public ActivityStartDate getStartTime() {
        return epochTimeInfo;
    }

    public String getTitle() {
        return title;
    }

    public int getTotalHits() {
        return totalHits;
    }

    public List<TranscriptHit> getTranscriptHits() {
        return searchFragments;
    }

    /**
     * Compares callProvider with the fixed string "mobile-recording"; a null provider gives false.
     */
    public boolean isMeetingRecorder() {
        return "mobile-recording".equals(callProvider);
    }

    /**
     * Setting true marks the item listened regardless of listenData. Setting false falls back to
     * listenData progress alone.
     */
    public void setListenOverride(boolean listenOverride) {
        this.listenOverride = listenOverride;
    }

    /**
     * Produces text such as CallItem{mId='5'mTitle='Intro', mOwner=..., mStatus=COMPLETED,
     * mDurationInSeconds=60}.
     */
    @Override
    public String toString() {
        return "CallItem{" +
                "mId='" + id +
                "'mTitle='" + title + '\'' +
                ", mOwner=" + owner +
                ", mStatus=" + status +
                ", mDurationInSeconds=" + durationInSeconds +
                '}';
    }
}
