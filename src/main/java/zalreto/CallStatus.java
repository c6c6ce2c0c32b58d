/*
 * Lists the six call states Gson reads, each under the JSON name matching its constant.
 */
package zalreto;

import com.google.gson.annotations.SerializedName;

public enum CallStatus {
    @SerializedName("COMPLETED")COMPLETED,
    @SerializedName("RECORDING")RECORDING,
    @SerializedName("ANALYZING")ANALYZING,
    @SerializedName("ABORTED")ABORTED,
    @SerializedName("CANCELLED")CANCELLED,
    @SerializedName("SCHEDULED")SCHEDULED
}
