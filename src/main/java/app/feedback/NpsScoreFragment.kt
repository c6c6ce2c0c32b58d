/*
 * Shows the score picker of the NPS sheet and forwards each tap to the hosting sheet. Each of the
 * eleven score buttons, 0 to 10, has its own handler, which passes its number through
 * onScoreSelected to showScoreStep, and that opens the comment step. Close and not now both end
 * the survey through dismissNps and differ only in how soon the next prompt is scheduled.
 */
package app.feedback

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import io.gong.mobileapp.R

/**
 * First step of the NPS flow: the user picks a score from 0 to 10.
 * The score is forwarded to [NpsFeedbackListener.showScoreStep] via [onScoreSelected].
 */
class NpsScoreFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.feedback_nps, container, false)
        bindScoreButtons(view)
        view.findViewById<View>(R.id.feedback_nps_close_btn).setOnClickListener { onCloseClicked(it) }
        view.findViewById<View>(R.id.feedback_nps_not_now_btn).setOnClickListener { onNotNowClicked(it) }
        return view
    }

    /**
     * Each view id is wired to the handler with the matching number. If a layout id and a handler
     * disagree, the wrong score reaches the comment step.
     */
    private fun bindScoreButtons(view: View) {
        view.findViewById<View>(R.id.nps_feedback_score_0).setOnClickListener { onScore0Clicked(it) }
        view.findViewById<View>(R.id.nps_feedback_score_1).setOnClickListener { onScore1Clicked(it) }
        view.findViewById<View>(R.id.nps_feedback_score_2).setOnClickListener { onScore2Clicked(it) }
        view.findViewById<View>(R.id.nps_feedback_score_3).setOnClickListener { onScore3Clicked(it) }
        view.findViewById<View>(R.id.nps_feedback_score_4).setOnClickListener { onScore4Clicked(it) }
        view.findViewById<View>(R.id.nps_feedback_score_5).setOnClickListener { onScore5Clicked(it) }
        view.findViewById<View>(R.id.nps_feedback_score_6).setOnClickListener { onScore6Clicked(it) }
        view.findViewById<View>(R.id.nps_feedback_score_7).setOnClickListener { onScore7Clicked(it) }
        view.findViewById<View>(R.id.nps_feedback_score_8).setOnClickListener { onScore8Clicked(it) }
        view.findViewById<View>(R.id.nps_feedback_score_9).setOnClickListener { onScore9Clicked(it) }
        view.findViewById<View>(R.id.nps_feedback_score_10).setOnClickListener { onScore10Clicked(it) }
    }

    /**
     * The cast throws unless parentFragment is an NpsFeedbackListener.
     */
    private fun requireListener(): NpsFeedbackListener =
        parentFragment as NpsFeedbackListener

    private fun onCloseClicked(view: View) {
        // false takes NpsScheduler's 120-day delay and logs NPS_CANCEL.
        requireListener().dismissNps(false)
    }

    private fun onNotNowClicked(view: View) {
        // true takes the 7-day delay and logs NPS_ASK_LATER.
        requireListener().dismissNps(true)
    }

    private fun onScoreSelected(score: Int) {
        // This fragment must be a child of NpsFeedbackSheet, which adds it in showScoreFragment.
        // The sheet then replaces it with NpsSubmitFragment carrying this score.
        requireListener().showScoreStep(score)
    }

    /**
     * The handlers are not in numeric order here. Each one is matched to its button in
     * bindScoreButtons.
     */
    private fun onScore8Clicked(view: View) = onScoreSelected(8)

    private fun onScore9Clicked(view: View) = onScoreSelected(9)

    private fun onScore10Clicked(view: View) = onScoreSelected(10)

    private fun onScore0Clicked(view: View) = onScoreSelected(0)

    private fun onScore1Clicked(view: View) = onScoreSelected(1)

    private fun onScore2Clicked(view: View) = onScoreSelected(2)

    private fun onScore3Clicked(view: View) = onScoreSelected(3)

    private fun onScore4Clicked(view: View) = onScoreSelected(4)

    private fun onScore5Clicked(view: View) = onScoreSelected(5)

    private fun onScore6Clicked(view: View) = onScoreSelected(6)

    private fun onScore7Clicked(view: View) = onScoreSelected(7)
}
