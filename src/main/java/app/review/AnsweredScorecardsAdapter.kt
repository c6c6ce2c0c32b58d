/*
 * Shows scorecards as RecyclerView rows. onCreateViewHolder inflates a row binding and wraps its
 * views in ScorecardViewHolder. onBindViewHolder then fills that row from the scorecard at the
 * same list position. The rating block appears only for scorecards that have an answered id, and
 * tapping a row passes its scorecard to the callback given at construction.
 */
package app.review

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.binding.ScorecardsRvItemBinding
import app.scorecard.AnsweredScorecard
import app.scorecard.findOverallAnswer
import app.scorecard.formatLastUpdateDate
import io.gong.mobileapp.R
import android.view.View
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView

class AnsweredScorecardsAdapter(
        private val answeredScorecards: List<AnsweredScorecard>,
        private val onScorecardClick: (AnsweredScorecard) -> Unit) : RecyclerView.Adapter<AnsweredScorecardsAdapter.ScorecardViewHolder>() {

    /**
     * Holds the row's child views from the binding. Rows are recycled, so onBindViewHolder must
     * reset every field that differs between scorecards.
     */
    inner class ScorecardViewHolder(binding: ScorecardsRvItemBinding) : RecyclerView.ViewHolder(binding.root) {
        val scorecardName: TextView = binding.scorecardName
        val questionsNumber: TextView = binding.scorecardQuestionsNumber
        val ratedScorecard: LinearLayout = binding.ratedScorecard
        val ratingComment: TextView = binding.scorecardRatingComment
        val ratingDate: TextView = binding.scorecardRatingDate
        val ratingStars: RatingBar = binding.totalScoreStars
        val ratingNumeric: TextView = binding.totalScoreNumeric
    }

    override fun onBindViewHolder(holder: ScorecardViewHolder, position: Int) {
        val scorecard = answeredScorecards[position]
        holder.scorecardName.text = scorecard.scorecardName
        val questionsNumber = scorecard.answers.size
        // Uses the singular string only for exactly one answer. Zero answers, and two or more, use
        // the plural string.
        holder.questionsNumber.text = if (questionsNumber == 1)
            holder.itemView.resources.getString(R.string.number_question, questionsNumber)
        else
            holder.itemView.resources.getString(R.string.number_questions, questionsNumber)

        // A null answeredScorecardId marks a scorecard that was never submitted, and its rating
        // block is hidden. Each branch sets visibility itself, so a recycled row never keeps the
        // block from an earlier scorecard.
        if (scorecard.answeredScorecardId != null) {
            holder.ratedScorecard.visibility = View.VISIBLE
            holder.ratingDate.text = scorecard.formatLastUpdateDate()

            val overallRating = scorecard.findOverallAnswer().score
            // A missing overall score shows zero stars. The numeric text still gets the null score
            // as its format argument.
            holder.ratingStars.rating = overallRating?.toFloat() ?: 0f
            holder.ratingNumeric.text = holder.itemView.resources.getString(R.string.score_out_of_five, overallRating)

            val ratingComment = scorecard.findOverallAnswer().answerText
            // Null or empty text hides the comment view, so a recycled row drops the previous
            // scorecard's comment.
            if (ratingComment.isNullOrEmpty().not()) {
                holder.ratingComment.visibility = View.VISIBLE
                holder.ratingComment.text = holder.itemView.resources.getString(R.string.in_quotes, ratingComment)
            } else {
                holder.ratingComment.visibility = View.GONE
            }
        } else {
            holder.ratedScorecard.visibility = View.GONE
        }

        // The listener is replaced on each bind so that it captures the scorecard now shown in
        // this row.
        holder.itemView.setOnClickListener {
            onScorecardClick(scorecard)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScorecardViewHolder {
        val binding = ScorecardsRvItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ScorecardViewHolder(binding)
    }

    override fun getItemCount() = answeredScorecards.size

}
