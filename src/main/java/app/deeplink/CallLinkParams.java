/*
 * Deep-link parameters for a call, filled by Gson from the link's query JSON: title, comment id,
 * transcript search term, tracker id, play position in seconds and a raw highlights string. The
 * highlights string is itself JSON. It is turned into CallSegment ranges only when getHighlights
 * is called.
 */
package app.deeplink;

import app.highlights.Highlight;
import app.util.AppLog;
import app.util.AppUtils;

import zalreto.CallSegment;

import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.stream.Collectors;

public class CallLinkParams extends LinkParams {


    @SerializedName("play")
    private float playPositionSec;
    @SerializedName("call-title")
    private String callTitle;
    @SerializedName("comment-id")
    private String commentId;
    @SerializedName("q")
    private String transcriptSearchTerm;


    @SerializedName("t")
    private String trackerId;

    @SerializedName("highlights")
    private String highlightsRaw;

    // Parsed lazily from highlightsRaw
    private transient List<CallSegment> highlights;

    /**
     * Synchronized so that concurrent callers do not parse at the same time. Returns null when no
     * highlights key arrived, and also after a parse error, which is logged with the raw text.
     * Because the field then stays null, the next call parses again.
     */
    public synchronized List<CallSegment> getHighlights() {
        if (this.highlights == null && this.highlightsRaw != null) {
            try {
                List<Highlight> parsed = AppUtils.getGson().fromJson(this.highlightsRaw, new TypeToken<List<Highlight>>() {
                }.getType());
                this.highlights = parsed.stream().map(it -> toHighlight(it)).collect(Collectors.toList());
            } catch (JsonParseException e) {
                AppLog.logException(new RuntimeException("Failed to parse call highlights: " + this.highlightsRaw, e));
            }
        }

        return this.highlights;
    }

    @Override
    public String toString() {
        return com.google.common.base.MoreObjects.toStringHelper(this).add("mCallTitle", this.callTitle).add("mCommentId", this.commentId)
                .add("mTrackerId", this.trackerId).add("mTranscriptSearchTerm", this.transcriptSearchTerm)
                .add("mPlayPositionSec", this.playPositionSec).add("mHighlightSnippetsRaw", this.highlightsRaw).toString();
    }
    private static CallSegment toHighlight(Highlight it) {
        // Copies each Highlight's start and end into a CallSegment, keeping list order.
        return new CallSegment(it.start, it.end);
    }

    public String getCallTitle() {
        return this.callTitle;
    }

    public String getCommentId() {
        return this.commentId;
    }

    public int getPlayPositionMillis() {
        // Seconds are scaled and rounded to the nearest millisecond: 12.3456 s gives 12345.6, so
        // the method returns 12346. A missing play key gives 0.
        return Math.round(this.playPositionSec * 1000.0F);
    }

    public String getTrackerId() {
        return this.trackerId;
    }

    public String getTranscriptSearchTerm() {
        return this.transcriptSearchTerm;
    }

}
