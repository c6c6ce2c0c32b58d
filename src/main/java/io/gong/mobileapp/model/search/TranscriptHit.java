/*
 * One transcript match from a search: a snippet with its start time and the speaker who said it.
 * Gson fills the flat speaker fields, and getSpeaker combines them into a single Speaker object.
 */
package io.gong.mobileapp.model.search;

import com.google.gson.annotations.SerializedName;

import zalreto.Affiliation;
import zalreto.Speaker;

public class TranscriptHit
{
    @SerializedName ("startTimeSec")
    private Float startTimeSec;

    @SerializedName ("endTimeSec")
    private Float endTimeSec;

    @SerializedName ("snippet")
    private String snippet;

    @SerializedName ("speakerId")
    private Long speakerId;

    @SerializedName ("speakerName")
    private String speakerName;

    @SerializedName ("speakerAffiliation")
    private Affiliation speakerAffiliation;

    private Speaker speaker;

    public Speaker getSpeaker ()
    {
        // Built from the id, name and affiliation on the first call and cached, so later calls
        // return the same instance.
        if (speaker == null)
        {
            speaker = new Speaker (speakerId, speakerName, speakerAffiliation);
        }
        return speaker;
    }

    public String getSnippet ()
    {
        return snippet;
    }

    public Long getSpeakerId ()
    {
        return speakerId;
    }

    public Float getStartTimeSec ()
    {
        return startTimeSec;
    }
}
