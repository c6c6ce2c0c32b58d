package app.highlights;

import com.google.gson.annotations.SerializedName;

/**
 * A highlighted span of a call, in seconds from its start.
 */
public class Highlight {

    @SerializedName("start")
    public float start;
    @SerializedName("end")
    public float end;
}
