/*
 * Holds a tracker's title and its transcript matches from JSON; getQuery returns the title and
 * getResults the matches, either possibly null.
 */
package zalreto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import io.gong.mobileapp.model.search.TranscriptHit;

public class CallTracker {

    @SerializedName("trackerTitle")
    private String trackerTitle;

    @SerializedName("searchFragments")
    private List<TranscriptHit> searchFragments;

    public List<TranscriptHit> getResults() {
        return searchFragments;
    }

    public String getQuery() {
        return trackerTitle;
    }
}
