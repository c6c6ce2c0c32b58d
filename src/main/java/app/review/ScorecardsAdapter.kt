/*
 * Renders answered scorecards as RecyclerView rows and supplies section-header text and ids, so
 * rows can be grouped under the name of the user being reviewed. ListAdapter diffs each submitted
 * list with DIFF_CALLBACK, and onBindViewHolder fills a recycled holder. For each row,
 * isScorecardVisible picks one of two layouts: the full score, stars and comment, or a grayed-out
 * placeholder with no click handling. Row clicks go to the lambda passed in the constructor.
 */
package app.review

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import zalreto.Speaker
import app.binding.ScorecardsRatingRvItemBinding
import decoration.SectionHeaderDecoration
import io.gong.mobileapp.AppModel
import io.gong.mobileapp.R
import app.scorecard.AnsweredScorecard
import app.scorecard.answeredByFullName
import app.scorecard.findOverallAnswer
import app.scorecard.formatLastUpdateDate
import app.scorecard.isAnsweredByCurrentUser
import app.scorecard.userBeingReviewedFullName

class ScorecardsAdapter(private val onScorecardItemClickListener: (AnsweredScorecard) -> Unit)
    : ListAdapter<AnsweredScorecard, ScorecardsAdapter.ScorecardViewHolder>(DIFF_CALLBACK),
    SectionHeaderDecoration.SectionHeaderAdapter {

    /**
     * Holds the row's views. It captures the name views' default text colors once, at creation, so
     * a row that was grayed out and then recycled can get its normal colors back.
     */
    inner class ScorecardViewHolder(binding: ScorecardsRatingRvItemBinding)
        : RecyclerView.ViewHolder(binding.root) {

        val reviewerAvatarView: TextView = binding.reviewerAvatar
        val reviewerNameView: TextView = binding.reviewerName
        val dateView: TextView = binding.date
        val visibilityView: TextView = binding.visibilityText
        val scorecardNameView: TextView = binding.scorecardName
        val scoreLayout: LinearLayout = binding.scoreLayout
        val totalScoreStarsView: RatingBar = binding.totalScoreStars
        val totalScoreNumericView: TextView = binding.totalScoreNumeric
        val reviewerCommentView: TextView = binding.reviewerComment
        val defaultScorecardNameColors = scorecardNameView.textColors
        val defaultReviewerNameColors = reviewerNameView.textColors
    }

    // Own scorecards are always visible; others depend on the scorecard's visibility type.
    private fun isScorecardVisible(scorecard: AnsweredScorecard): Boolean {

        // The current user's own scorecard is shown whatever its visibility type.
        if (scorecard.isAnsweredByCurrentUser()) {
            return true
        }

        return when (scorecard.visibilityType) {

            AnsweredScorecard.VisibilityType.PRIVATE -> {
                false
            }

            AnsweredScorecard.VisibilityType.OPT_IN_USERS -> {
                val visibilityUsers = scorecard.visibilityAppUserIds
                // The current user id is converted to Long to match the entries of
                // visibilityAppUserIds. A null id list gives false, and so does a missing current
                // user, unless the list holds a null.
                visibilityUsers?.contains(AppModel.getInstance().user?.id?.toLong()) ?: false
            }

            AnsweredScorecard.VisibilityType.PUBLIC -> {
                true
            }
        }
    }

    override fun onBindViewHolder(holder: ScorecardViewHolder, position: Int) {

        // Each branch below sets every view it touches: visibility, text color and click listener.
        // Holders are recycled, so state left over from another scorecard would otherwise show
        // through.
        val scorecard = getItem(position)
        val answeredByFullName = scorecard.answeredByFullName()

        holder.reviewerAvatarView.text = Speaker.initials(answeredByFullName)

        if (scorecard.isAnsweredByCurrentUser()) {
            holder.reviewerNameView.setText(holder.itemView.context.getText(R.string.your_scoring))
        } else {
            holder.reviewerNameView.text = "By $answeredByFullName"
        }

        holder.dateView.text = scorecard.formatLastUpdateDate()
        holder.scorecardNameView.text = scorecard.scorecardName

        if (isScorecardVisible(scorecard)) {

            holder.visibilityView.visibility = View.GONE
            holder.scoreLayout.visibility = View.VISIBLE
            holder.scorecardNameView.setTextColor(holder.defaultScorecardNameColors)
            holder.reviewerNameView.setTextColor(holder.defaultReviewerNameColors)

            val overallAnswer = scorecard.findOverallAnswer()
            val score = overallAnswer.score
            // A missing overall score shows zero stars rather than failing.
            holder.totalScoreStarsView.rating = score?.toFloat() ?: 0f
            holder.totalScoreNumericView.text = holder.itemView.resources.getString(R.string.score_out_of_five, score)

            val comment = scorecard.findOverallAnswer().answerText
            if (comment.isNullOrEmpty()) {
                holder.reviewerCommentView.visibility = View.GONE
            } else {

                holder.reviewerCommentView.visibility = View.VISIBLE
                holder.reviewerCommentView.text = holder.itemView.resources.getString(R.string.in_quotes, comment)
            }

            // The click listener is attached only to visible scorecards. The hidden branch clears
            // it, so a recycled holder cannot open a scorecard the user may not see.
            holder.itemView.setOnClickListener { view -> onItemClicked(scorecard, view) }

        } else {

            // The hidden layout shows the visibility text in place of the score and comment, and
            // grays out both names.
            holder.visibilityView.visibility = View.VISIBLE
            holder.scoreLayout.visibility = View.GONE
            holder.reviewerCommentView.visibility = View.GONE
            holder.itemView.setOnClickListener(null)
            holder.scorecardNameView.setTextColor(ContextCompat.getColor(holder.itemView.context,
                R.color.gong_gray_60))
            holder.reviewerNameView.setTextColor(ContextCompat.getColor(holder.itemView.context,
                R.color.gong_gray_60))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScorecardViewHolder {
        return ScorecardViewHolder(ScorecardsRatingRvItemBinding.inflate(
            LayoutInflater.from(parent.context), parent, false))
    }

    override fun getHeaderText(position: Int): String {
        return getItem(position).userBeingReviewedFullName + "'s scorecards"
    }

    override fun getHeaderId(position: Int): Long {
        // The header id comes from the reviewed user's name hash, masked to its low 28 bits so it
        // is never negative. For example, a hash of -1 becomes 268435455. All scorecards for the
        // same name share an id, and different names can collide.
        return getItem(position).userBeingReviewedFullName.hashCode().toLong() and 0xFFFFFFFL
    }

    companion object {

        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<AnsweredScorecard>() {

            // Both checks use equality, so a scorecard whose content changed counts as a different
            // item. DiffUtil then treats it as a removal plus an insertion, not an in-place
            // change.
            override fun areItemsTheSame(oldItem: AnsweredScorecard, newItem: AnsweredScorecard): Boolean {
                return oldItem == newItem
            }

            override fun areContentsTheSame(oldItem: AnsweredScorecard, newItem: AnsweredScorecard): Boolean {
                return oldItem == newItem
            }
        }
    }

    /**
     * The clicked view is ignored; only the scorecard reaches the listener.
     */
    private fun onItemClicked(scorecard: AnsweredScorecard, scorecardView: View) {
        onScorecardItemClickListener.invoke(scorecard)
    }
}
