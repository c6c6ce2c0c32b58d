package app.scorecard

import com.google.gson.annotations.SerializedName

/**
 * title may be absent.
 */
data class CallSpeaker(
    @SerializedName("appUserId") val appUserId: Long,
    @SerializedName("name") val speakerName: String,
    @SerializedName("title") val speakerTitle: String?,
    @SerializedName("isHost") val isHost: Boolean,
)
