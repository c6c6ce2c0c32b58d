/*
 * Describes one answered scorecard for a call as Gson maps it: the scorecard, who answered, who is
 * reviewed, the answers and who may see it.
 */
package app.scorecard

import com.google.gson.annotations.SerializedName
import java.time.Instant

/**
 * answeredScorecardId is nullable, and isAnsweredByCurrentUser treats a null id as not the current
 * user's. answers, lastUpdateTime and the visibility fields can be reassigned.
 */
data class AnsweredScorecard(

    @SerializedName("id") val answeredScorecardId: Long?,
    @SerializedName("scoreCardId") private val scoreCardId: Long,
    @SerializedName("scorecardName") val scorecardName: String,
    @SerializedName("callId") val callId: Long,
    @SerializedName("answeredBy") val answeredBy: Long,
    @SerializedName("answeredByFirstName") val answeredByFirstName: String,
    @SerializedName("answeredByLastName") val answeredByLastName: String,
    @SerializedName("answeredByImgUrl") private val answeredByImgUrl: String?,
    @SerializedName("userBeingReviewed") val userBeingReviewed: Long,
    @SerializedName("userBeingReviewedFirstName") val userBeingReviewedFirstName: String?,
    @SerializedName("userBeingReviewedLastName") val userBeingReviewedLastName: String?,
    @SerializedName("isPublished") private val isPublished: Boolean,
    @SerializedName("answers") var answers: List<Answer>,
    @SerializedName("lastUpdateTime") var lastUpdateTime: Instant?,
    @SerializedName("visibilityType") var visibilityType: VisibilityType,
    @SerializedName("visibilityAppUserIds") var visibilityAppUserIds: MutableList<Long>?
) {
    enum class VisibilityType {
        @SerializedName("PUBLIC")
        PUBLIC,
        @SerializedName("PRIVATE")
        PRIVATE,
        @SerializedName("OPT_IN_USERS")
        OPT_IN_USERS
    }
}
