package playback;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import zalreto.CallSegment;

/**
 * What part of a call was played in one playing session, reported to the server when the
 * session ends. Segments are in seconds of the call, in the order they were played.
 */
public class PlayLog {

    @SerializedName("callId")
    private final long callId;
    @SerializedName("startTime")
    private final long startTime;
    @SerializedName("playedSegments")
    private final List<CallSegment> playedSegments = new ArrayList<>();

    /**
     * @param startTime when the session began, in epoch milliseconds
     */
    public PlayLog(long callId, long startTime) {
        this.callId = callId;
        this.startTime = startTime;
    }

    /**
     * Records that the call played from startSec to endSec. An empty span is not recorded.
     */
    public void addPlayedSegment(float startSec, float endSec) {
        if (endSec > startSec) {
            playedSegments.add(new CallSegment(startSec, endSec));
        }
    }

    public long getCallId() {
        return callId;
    }

    public List<CallSegment> getPlayedSegments() {
        return playedSegments;
    }

    public boolean isEmpty() {
        return playedSegments.isEmpty();
    }
}
