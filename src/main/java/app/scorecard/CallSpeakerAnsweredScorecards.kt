/*
 * Pairs a call speaker with their Gson-mapped answered scorecards.
 */
package app.scorecard

import com.google.gson.annotations.SerializedName

data class CallSpeakerAnsweredScorecards(
    @SerializedName("speaker") val speaker: CallSpeaker,
    @SerializedName("answeredScorecards") val answeredScorecards: List<AnsweredScorecard>,
)
