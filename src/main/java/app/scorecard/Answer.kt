/*
 * Holds one Gson-mapped answer to a scorecard question.
 */
package app.scorecard

import com.google.gson.annotations.SerializedName

data class Answer(
    @SerializedName("id") private val answerId: String?,
    @SerializedName("questionRevisionId") private val questionRevisionId: String,
    @SerializedName("questionText") val questionText: String,
    @SerializedName("isOverall") val overall: Boolean,
    @SerializedName("index") private val index: Double,
    @SerializedName("score") var score: Int?,
    @SerializedName("na") var na: Boolean?,
    @SerializedName("answerText") var answerText: String?,

    @SerializedName("questionType") val questionType: QuestionType,
    @SerializedName("rangeMax") val rangeMax: Int
) {

}
