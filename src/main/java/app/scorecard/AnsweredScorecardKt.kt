/*
 * Adds copy, display and check helpers to AnsweredScorecard and Answer.
 */
package app.scorecard

import com.google.gson.Gson
import io.gong.mobileapp.AppModel
import java.time.ZoneId
import java.time.format.DateTimeFormatter

fun AnsweredScorecard.deepCopy(): AnsweredScorecard {
    // The JSON round trip gives the copy fresh answer objects; lastUpdateTime is then taken
    // straight from the source.
    val answeredScorecardJson: String = Gson().toJson(this, AnsweredScorecard::class.java)
    val answeredScorecardClone: AnsweredScorecard = Gson().fromJson(
        answeredScorecardJson,
        AnsweredScorecard::class.java
    ).also {
        it.lastUpdateTime = this.lastUpdateTime
    }
    return answeredScorecardClone
}

fun AnsweredScorecard.formatLastUpdateDate(): String {
    return lastUpdateTime?.let {
        // Uses the device's default zone and locale; a null time gives an empty string.
        DateTimeFormatter.ofPattern("MMM dd,yyyy")
            .withZone(ZoneId.systemDefault())
            .format(it)
    } ?: ""
}

fun AnsweredScorecard.findOverallAnswer(): Answer {
    // Throws NoSuchElementException if no answer is marked overall.
    return answers.first { it.overall }
}

fun AnsweredScorecard.answeredByFullName(): String {
    return "$answeredByFirstName $answeredByLastName"
}

fun AnsweredScorecard.isAnsweredByCurrentUser(): Boolean {
    // Compares the id as text and is false with no user or no scorecard id.
    return answeredBy.toString() == AppModel.getInstance().user?.id && answeredScorecardId != null
}

val AnsweredScorecard.userBeingReviewedFullName: String
    get() = "$userBeingReviewedFirstName $userBeingReviewedLastName"

fun Answer.isAnswered(): Boolean {
    // A score of -1 with na null counts as unanswered; OPEN text counts even when empty.
    return (score != null && score!! >= 0) ||
            (questionType == QuestionType.OPEN && answerText != null) ||
            na == true
}
