package app.feedback

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import io.gong.mobileapp.R

/**
 * Second step of the NPS flow: the user optionally writes a comment and submits,
 * or returns to the score selection step. Receives the chosen [score] from the caller.
 */
class NpsSubmitFragment() : Fragment() {

    constructor(score: Int) : this() {
        arguments = Bundle().apply { putInt(ARG_SCORE, score) }
    }

    // Kept in the arguments, so a fragment the system re-creates still has it.
    private val score: Int get() = requireArguments().getInt(ARG_SCORE)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.feedback_nps_submit, container, false)
        view.findViewById<TextView>(R.id.nps_feedback_submit_title)
            .text = getString(R.string.feedback_nps_submit_title, score)
        view.findViewById<View>(R.id.feedback_nps_close_btn).setOnClickListener { onCloseClicked(it) }
        view.findViewById<View>(R.id.nps_feedback_submit_btn).setOnClickListener { onSubmitClicked(view, it) }
        view.findViewById<Button>(R.id.nps_feedback_submit_score).apply {
            text = score.toString()
            // Tapping the score goes back to score selection, discarding any typed comment.
            setOnClickListener { onBackClicked(it) }
            // No tint is set when context is null, so the layout's default stays.
            scoreColor(score)?.let { backgroundTintList = ColorStateList.valueOf(it) }
        }
        return view
    }

    private fun requireListener(): NpsFeedbackListener =
        parentFragment as NpsFeedbackListener

    private fun onCloseClicked(view: View) {
        requireListener().dismissNps(false)
    }

    private fun onBackClicked(view: View) {
        requireListener().showScoreStep(null)
    }

    /**
     * The comment is trimmed here, so an empty string, not null, reaches the listener when nothing
     * is typed.
     */
    private fun onSubmitClicked(view: View, clickedView: View) {
        val comment = view.findViewById<EditText>(R.id.feedback_nps_comment_edit)
            ?.text.toString().trim()
        requireListener().submitFeedback(score, comment)
    }

    /**
     * Bands: 0-6 pink, 7-8 yellow, 9-10 green; any other value falls back to gray.
     */
    private fun scoreColor(score: Int): Int? = when (score) {
        in 0..6 -> context?.getColor(R.color.gong_pink)
        in 7..8 -> context?.getColor(R.color.gong_yellow)
        in 9..10 -> context?.getColor(R.color.gong_green)
        else -> context?.getColor(R.color.gong_gray_60)
    }

    companion object {
        private const val ARG_SCORE = "score"
    }
}
