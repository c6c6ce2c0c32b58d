/*
 * Holds one chat message of a call, read by Gson from the JSON keys named in the annotations. Only
 * the id, the sender's full name, the time, the text and the affiliation are public; callId, the
 * reported attendee id and the original time stay private.
 */
package zalreto

import com.google.gson.annotations.SerializedName
import java.time.Instant

data class ChatMessage (
    @SerializedName("id") val messageId: Long,
    @SerializedName("callId") private var callId: Long,
    @SerializedName("providerReportedAttendeeId") private var providerReportedAttendeeId: Long?,
    @SerializedName("fullName") val fullName: String,
    @SerializedName("pointInTime") val pointInTime: Instant,
    @SerializedName("originalPointInTime") private var originalPointInTime: Instant,
    @SerializedName("message") val message: String,
    @SerializedName("affiliation") val affiliation: Affiliation
)
