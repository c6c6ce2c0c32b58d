package app.feedback

/**
 * Communication contract between NPS feedback fragments and the host bottom sheet.
 * Implemented by [NpsFeedbackSheet] so that child fragments can request transitions
 * (score -> submit) and dismissal actions.
 */
interface NpsFeedbackListener {
    /**
     * Null returns to score selection; a score from 0 to 10 opens the comment step.
     */
    fun showScoreStep(score: Int?)
    fun submitFeedback(score: Int, comment: String?)
    /** Dismiss the feedback UI and schedule the next prompt; when [askLater] is true it comes sooner. */
    fun dismissNps(askLater: Boolean = false)
}
