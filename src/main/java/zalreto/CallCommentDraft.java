/*
 * Collects the inputs for a new comment: text or an audio file, plus visibility, moment, parent id
 * and opt-in ids. CallComment.fromDraft reads it through the package-private getters. The two
 * short constructors chain to the full one, leaving the audio fields null for text and the text
 * null for audio.
 */
package zalreto;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.List;

public class CallCommentDraft {

    @SerializedName("text")
    private String text;
    @SerializedName("visibilityType")
    private String visibilityType;
    @SerializedName("pointInTimeSec")
    private Long pointInTime;
    @SerializedName("replyToCommentId")
    private String replyToCommentId;
    /**
     * Seconds, per the JSON key; null for a text draft.
     */
    @SerializedName("audioDurationSec")
    private Long audioDuration;
    @SerializedName("optInUserIds")
    private List<String> optInUserIds;
    /**
     * Marked transient, so Gson leaves the local file out of serialized JSON.
     */
    private transient File audioFile;

    public CallCommentDraft() {
    }

    public CallCommentDraft(String text, String visibilityType, Long pointInTime, String replyToCommentId, List<String> optInUserIds) {
        this(text, null, visibilityType, pointInTime, null, replyToCommentId, optInUserIds);
    }

    //Audio note
    public CallCommentDraft(File audioFile, String visibilityType, Long pointInTime, Long audioDuration, String replyToCommentId, List<String> optInUserIds) {
        this(null, audioFile, visibilityType, pointInTime, audioDuration, replyToCommentId, optInUserIds);
    }

    public CallCommentDraft(String text, File audioFile, String visibilityType, Long pointInTime, Long audioDuration, String replyToCommentId, List<String> optInUserIds) {
        this.text = text;
        this.visibilityType = visibilityType;
        this.pointInTime = pointInTime;
        this.replyToCommentId = replyToCommentId;
        this.audioDuration = audioDuration;
        this.optInUserIds = optInUserIds;
        this.audioFile = audioFile;
    }


    File getAudioFile() {
        return audioFile;
    }

    public List<String> getOptInUserIds() {
        return optInUserIds;
    }

    String getReplyToCommentId() {
        return replyToCommentId;
    }

    public Long getPointInTime() {
        return pointInTime;
    }

    public String getText() {
        return text;
    }

    /**
     * fromDraft copies this string as it is, and CallComment.getVisibility later decodes it with
     * valueOf.
     */
    public String getVisibility() {
        return visibilityType;
    }
}
