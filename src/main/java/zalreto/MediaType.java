/*
 * Marks call media as AUDIO or VIDEO under matching JSON names.
 */
package zalreto;

import com.google.gson.annotations.SerializedName;

public enum MediaType {
    @SerializedName("AUDIO")AUDIO,
    @SerializedName("VIDEO")VIDEO
}
