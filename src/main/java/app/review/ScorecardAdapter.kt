/*
 * Drives a RecyclerView that shows one row per scorecard answer and, when the scorecard can still
 * be changed, a trailing footer row with the visibility setting and a post button. QuestionHolder
 * reads and writes the Answer objects in scorecard.answers directly, so star ratings, yes/no
 * choices, N/A toggles and typed comments land in the same object the caller holds. Read-only mode
 * applies when answeredScorecardId is non-null and isEditable is false. In that mode unanswered
 * questions show a skipped label, inputs are disabled and no footer row is produced.
 * VisibilityHolder only forwards its two taps to the callbacks passed to the constructor.
 */
package app.review

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import app.binding.ScorecardsQuestionsFooterRvItemBinding
import app.binding.ScorecardsQuestionsRvItemBinding
import app.scorecard.AnsweredScorecard
import app.scorecard.Answer
import app.scorecard.QuestionType
import app.scorecard.isAnswered
import io.gong.mobileapp.R
import io.gong.mobileapp.views.FormYesNoView
import io.gong.mobileapp.views.GongRatingBar
import kotlin.reflect.KFunction0

/**
 * onVisibilityClick and onPostClick take no arguments and receive no data from the footer, so the
 * caller must read any changes from scorecard itself.
 */
class ScorecardAdapter(
    val scorecard: AnsweredScorecard,
    val isEditable: Boolean,
    val onVisibilityClick: KFunction0<Unit>,
    val onPostClick: KFunction0<Unit>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Question rows use super.getItemViewType, which is 0 in RecyclerView.Adapter, so the footer
     * type 1 never collides with them.
     */
    private val footerViewType = 1

    /**
     * Rows are recycled, so bind sets visibility, text and listeners on each call; otherwise a row
     * could keep showing the state of the answer it displayed before.
     */
    inner class QuestionHolder(binding: ScorecardsQuestionsRvItemBinding) : RecyclerView.ViewHolder(binding.root) {
        private val overallScore: TextView = binding.overallScore
        private val question: TextView = binding.question
        private val rangeScore: GongRatingBar = binding.rangeScoreBar
        private val booleanAnswer: FormYesNoView = binding.booleanAnswer
        private val openAnswer: EditText = binding.openAnswerInput
        private val skippedQuestion: TextView = binding.skippedQuestion
        private val addComment: TextView = binding.addComment
        private val na: TextView = binding.naText
        private val bottomLayout: View = binding.bottomLayout

        /**
         * A question counts as skipped only for a saved scorecard (id present) opened read-only
         * with no answer. For a new scorecard or in edit mode, unanswered questions stay
         * answerable.
         */
        private fun isSkipped(answer: Answer): Boolean {
            return scorecard.answeredScorecardId != null
                    && !answer.isAnswered()
                    && !isEditable
        }

        /**
         * Hides every input and shows the skipped label in their place; addComment and
         * overallScore keep whatever visibility they already had.
         */
        private fun showSkipped(holder: QuestionHolder) = with(holder) {
            skippedQuestion.visibility = View.VISIBLE
            skippedQuestion.text = itemView.context.getText(R.string.skipped_question)
            rangeScore.visibility = View.GONE
            na.visibility = View.GONE
            openAnswer.visibility = View.GONE
            booleanAnswer.visibility = View.GONE
        }

        /**
         * Swaps the add-comment link for the text field. It runs both when the user taps the link
         * and when an answer already has comment text.
         */
        private fun showOpenAnswer() {
            openAnswer.visibility = View.VISIBLE
            addComment.visibility = View.GONE
        }

        /**
         * Selecting N/A sets the score to null and resets both the stars and the yes/no buttons,
         * so an answer never shows N/A and a score together. Deselecting only restores the N/A
         * label style and leaves the score as it is. Callers set answer.na themselves before
         * calling.
         */
        private fun applyNaSelection(holder: QuestionHolder, selected: Boolean, answer: Answer) {
            if (selected) {
                answer.score = null
                holder.highlightNa()
                holder.rangeScore.resetStars()
                holder.booleanAnswer.resetButtonStyles()
            } else {
                holder.resetNaStyle()
            }
        }

        /**
         * Unselected N/A look: gray text on the bordered background. backgroundTintList is cleared
         * first so the drawable shows with its own colors and not a tint left from an earlier
         * state.
         */
        private fun resetNaStyle() {
            na.apply {
                setTextColor(resources.getColor(R.color.gong_gray_90, context.theme))
                backgroundTintList = null
                background = ResourcesCompat.getDrawable(
                    context.resources,
                    R.drawable.na_textview_border, context.theme
                )
            }
        }

        /**
         * questionIndex is the adapter position. It matches the index into answers because the
         * footer, when present, is the last position.
         */
        fun bind(questionIndex: Int) {
            val question = scorecard.answers[questionIndex]
            this.question.text = question.questionText
            val isSkipped = isSkipped(question)

            if (isSkipped) {
                showSkipped(this)
            } else {
                // If scorecard is editable, do not reset 'na'
                if (isEditable && question.na == true)
                    applyNaSelection(this, true, question)
                else {
                    // A null na is normalized to false and stored back into the answer, so
                    // onNaClick and clearNaAnswer work with a definite value. Binding a row whose
                    // na is true also sets its score to null through applyNaSelection.
                    question.na = question.na ?: false
                    if (question.na == true) {
                        applyNaSelection(this, true, question)
                    } else {
                        resetNaStyle()
                    }
                }

                // Listeners are reassigned on every bind so they capture the current answer; a
                // recycled row would otherwise write into the answer it showed before.
                na.setOnClickListener { onNaClick(question, this, it) }
                addComment.setOnClickListener { onAddCommentClick(this, it) }
                // Typed text reaches answerText only when the field loses focus, so text the user
                // is still typing is not yet in the answer.
                openAnswer.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
                    onOpenAnswerFocusChanged(
                        question,
                        this,
                        view,
                        hasFocus
                    )
                }

                bindAnswer(question)

                skippedQuestion.visibility = View.GONE
                // The overall question has no N/A option and shows the overall score label
                // instead.
                na.visibility = if (question.overall) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
                overallScore.visibility = if (question.overall) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }

            // Hidden exactly in read-only mode, which is also the only mode in which a row can be
            // shown as skipped.
            bottomLayout.visibility = if (scorecard.answeredScorecardId != null && !isEditable) {
                View.GONE
            } else {
                View.VISIBLE
            }
        }

        /**
         * Called from the rating and yes/no listeners: picking a score undoes an N/A choice, which
         * mirrors applyNaSelection clearing the score.
         */
        private fun clearNaAnswer(question: Answer) {
            if (question.na == true) {
                question.na = false
                resetNaStyle()
            }
        }

        /**
         * Toggles N/A and treats null as not selected: null or false becomes true, and true
         * becomes false.
         */
        private fun onNaClick(question: Answer, holder: QuestionHolder, view: View) {
            val selected = !(question.na ?: false)
            question.na = selected
            holder.applyNaSelection(holder, selected, question)
        }

        private fun highlightNa() {
            na.apply {
                setTextColor(ResourcesCompat.getColor(context.resources, R.color.gong_purple, context.theme))
                backgroundTintList = null
                background = ResourcesCompat.getDrawable(
                    context.resources,
                    R.drawable.purple_border, context.theme
                )
            }
        }

        /**
         * Only reveals the field; its text reaches the answer later through the focus listener set
         * in bind.
         */
        private fun onAddCommentClick(holder: QuestionHolder, view: View) {
            holder.showOpenAnswer()
        }

        private fun onOpenAnswerFocusChanged(
            question: Answer,
            holder: QuestionHolder,
            view: View,
            hasFocus: Boolean
        ) {
            if (!hasFocus) {
                question.answerText = holder.openAnswer.text.toString()
            }
        }

        /**
         * RANGE and BOOLEAN show the comment field only when answerText is non-empty. OPEN always
         * shows the field because its text is the answer itself.
         */
        private fun bindAnswer(answer: Answer) {
            when (answer.questionType) {
                QuestionType.RANGE -> {
                    rangeScore.visibility = View.VISIBLE

                    if (answer.answerText.isNullOrEmpty()) {
                        openAnswer.visibility = View.GONE
                        // The text is cleared so that a recycled row does not keep an earlier
                        // comment in the hidden field, which would reappear once the add-comment
                        // link is tapped.
                        openAnswer.setText("")
                        addComment.visibility = View.VISIBLE
                    } else {
                        showOpenAnswer()
                        openAnswer.setText(answer.answerText)
                    }
                    booleanAnswer.visibility = View.GONE

                    rangeScore.apply {
                        // ratingsRange is set before rating, so the number of stars follows
                        // rangeMax first. toInt truncates a fractional score, e.g. 3.7 shows as 3
                        // stars.
                        ratingsRange = answer.rangeMax
                        if (answer.isAnswered()) {
                            answer.score?.toInt()?.let { rating = it }
                        } else {
                            resetStars()
                            resetNaStyle()
                        }
                    }

                    if (scorecard.answeredScorecardId != null && !isEditable) {
                        rangeScore.disableClicks()
                        openAnswer.isEnabled = false
                    } else {

                        // Each star pick writes the score straight into the answer and clears any
                        // N/A choice.
                        rangeScore.rateListener = { score ->
                            answer.score = score
                            clearNaAnswer(answer)
                        }

                    }
                }
                QuestionType.OPEN -> {
                    rangeScore.visibility = View.GONE
                    booleanAnswer.visibility = View.GONE
                    showOpenAnswer()
                    // A null answerText becomes an empty string, and text is shown only when
                    // isAnswered is true.
                    openAnswer.setText(if (answer.isAnswered()) answer.answerText ?: "" else "")
                    if (scorecard.answeredScorecardId != null && !isEditable) {
                        openAnswer.isEnabled = false
                    }
                }
                QuestionType.BOOLEAN -> {
                    booleanAnswer.visibility = View.VISIBLE
                    rangeScore.visibility = View.GONE

                    if (answer.answerText.isNullOrEmpty()) {
                        openAnswer.visibility = View.GONE
                        openAnswer.setText("")
                    } else {
                        showOpenAnswer()
                        openAnswer.setText(answer.answerText)
                    }

                    if (answer.isAnswered())
                        // The score is converted to Int for the yes/no view. An unanswered row has
                        // its button styles reset so that a recycled row does not show an earlier
                        // choice.
                        answer.score?.toInt()?.let { booleanAnswer.answer = it }
                    else
                        booleanAnswer.resetButtonStyles()

                    if (scorecard.answeredScorecardId != null && !isEditable)
                        booleanAnswer.disableClicks()
                    else
                        booleanAnswer.scoreListener = { score ->
                            answer.score = score
                            clearNaAnswer(answer)
                        }
                }
            }
        }
    }

    /**
     * Footer row: shows the current visibility type as a label with a leading icon and forwards
     * taps to the adapter's callbacks.
     */
    inner class VisibilityHolder(binding: ScorecardsQuestionsFooterRvItemBinding) :
        RecyclerView.ViewHolder(binding.root) {
        private val visibilityTv: TextView = binding.visibilityText
        private val postBtn: Button = binding.postButton

        /**
         * Builds the count passed as the format argument of the collaborators string, e.g. 3 ids
         * give "(3)". A null or empty list gives an empty string, so no count is shown.
         */
        private fun buildCollaboratorsText(context: Context): String {
            val amount = (scorecard.visibilityAppUserIds?.takeIf { it.isNotEmpty() }
                ?.let { "(${it.size})" }) ?: ""
            return context.getString(
                R.string.collaborators,
                amount
            )
        }

        fun bind() {
            // The icon goes in the left slot with no top, right or bottom drawable; 0 means no
            // drawable.
            when (scorecard.visibilityType) {
                AnsweredScorecard.VisibilityType.PUBLIC -> visibilityTv.apply {
                    text = context.getString(R.string.public_str)
                    setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.comment_company_visibility,
                        0,
                        0,
                        0
                    )
                }
                AnsweredScorecard.VisibilityType.OPT_IN_USERS -> visibilityTv.apply {
                    text = buildCollaboratorsText(context)
                    setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.people,
                        0,
                        0,
                        0
                    )
                }
                AnsweredScorecard.VisibilityType.PRIVATE -> visibilityTv.apply {
                    text = context.getString(R.string.private_str)
                    setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.comment_only_me_visibility,
                        0,
                        0,
                        0
                    )
                }
            }

            // this@ScorecardAdapter names the outer adapter, because inside the holder this refers
            // to the holder itself.
            visibilityTv.setOnClickListener { onVisibilityTvClick(this@ScorecardAdapter, it) }

            postBtn.setOnClickListener { onPostBtnClick(this@ScorecardAdapter, it) }
        }

        private fun onVisibilityTvClick(adapter: ScorecardAdapter, view: View) {
            adapter.onVisibilityClick()
        }

        private fun onPostBtnClick(adapter: ScorecardAdapter, view: View) {
            adapter.onPostClick()
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Any exception while binding is caught and printed, so the row stays partly bound and the
        // exception does not crash the app.
        try {
            when (holder) {
                is QuestionHolder -> holder.bind(position)
                is VisibilityHolder -> holder.bind()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Only footerViewType inflates the footer layout; every other type gets a question row.
        // attachToRoot is false because RecyclerView attaches item views itself.
        return if (viewType == footerViewType) {
            val binding = ScorecardsQuestionsFooterRvItemBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
            VisibilityHolder(binding)
        } else {
            val binding = ScorecardsQuestionsRvItemBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
            QuestionHolder(binding)
        }
    }

    /**
     * The footer sits one position past the last answer and exists only outside read-only mode,
     * e.g. with 5 answers an editable scorecard puts the footer at position 5.
     */
    override fun getItemViewType(position: Int): Int {
        return if (scorecard.answeredScorecardId != null && !isEditable) {
            super.getItemViewType(position)
        } else {
            if (position == scorecard.answers.size) {
                footerViewType
            } else super.getItemViewType(position)
        }
    }

    /**
     * Outside read-only mode the count is the answers plus one footer, e.g. 5 answers give 6 rows.
     */
    override fun getItemCount(): Int {
        return if (scorecard.answeredScorecardId != null && !isEditable) {
            scorecard.answers.size - 1
        } else scorecard.answers.size + 1
    }
}
