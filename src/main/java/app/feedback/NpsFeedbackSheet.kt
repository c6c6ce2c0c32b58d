/*
 * Hosts the two-step NPS survey in a bottom sheet, swapping NpsScoreFragment and NpsSubmitFragment
 * in one container and acting as the listener those child fragments call back into. Every outcome
 * (submit, close, ask later, cancel) first updates NpsScheduler, then logs an analytics event,
 * then dismisses the sheet. The first step is added from onViewCreated, so the container from the
 * inflated layout exists before any transaction targets it.
 */
package app.feedback

import app.analytics2.AnalyticsManager
import app.analytics2.NpsFeedbackEvent
import app.analytics2.NpsProperty
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import io.gong.mobileapp.R
import app.util.AppLog
import app.util.PreferencesCache

class NpsFeedbackSheet : BottomSheetDialogFragment(), NpsFeedbackListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.general_bottom_sheet, container, false)

    override fun onResume() {
        super.onResume()
        AnalyticsManager.getInstance().screen(NpsFeedbackSheet::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showScoreFragment()
    }

    // --- Navigation between child fragments ---

    private fun showScoreFragment() {
        childFragmentManager.beginTransaction().run {
            replace(R.id.modal_bottom_sheet_container, NpsScoreFragment())
            commit()
        }
    }

    override fun showScoreStep(score: Int?) {
        // A non-null score builds a transaction that swaps in the comment step. A null score (the
        // back button in NpsSubmitFragment) leaves transaction null, so the elvis on the next line
        // falls back to the score step.
        val transaction = score?.let { NpsSubmitFragment(it) }?.let {
            childFragmentManager.beginTransaction().also { t -> t.replace(R.id.modal_bottom_sheet_container, it) }
        }
        transaction?.commit() ?: showScoreFragment()
    }

    // --- Outcome handlers ---

    override fun submitFeedback(score: Int, comment: String?) {
        NpsScheduler.recordResponse(score, comment)
        trackNpsResponse(NpsFeedbackEvent.NPS_SUBMIT, score, comment)
        dismiss()
    }

    override fun dismissNps(askLater: Boolean) {
        // Scheduling runs before tracking, so the date logged by trackNpsResponse is the newly
        // stored next date. For example, ask later logs today plus 7 days.
        NpsScheduler.scheduleNextPrompt(askLater)
        trackNpsResponse(if (askLater) NpsFeedbackEvent.NPS_ASK_LATER else NpsFeedbackEvent.NPS_CANCEL)
        dismiss()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // A back press or a tap outside counts as a plain close: it takes the long delay and logs
        // NPS_CANCEL.
        dismissNps()
    }

    // --- Analytics ---

    private fun trackNpsResponse(event: NpsFeedbackEvent, score: Int? = null, comment: String? = null) {
        val surveyDate = PreferencesCache.getInstance().npsNextDate ?: "UNKNOWN_DATE"
        when {
            score != null -> AnalyticsManager.getInstance().trackEventWithThreeParams(
                event,
                NpsProperty.SHOW_NPS_DATE, surveyDate,
                NpsProperty.NPS_SCORE_SUBMITTED, score,
                NpsProperty.NPS_HAS_COMMENT, !comment.isNullOrBlank(),
            )
            else -> AnalyticsManager.getInstance().trackEventWithParam(
                event, NpsProperty.SHOW_NPS_DATE, surveyDate,
            )
        }
    }

    companion object {
        @JvmStatic
        fun show(fragmentManager: FragmentManager) {
            AppLog.debug("Showing NPS feedback.")
            NpsFeedbackSheet().show(fragmentManager, null)
        }
    }
}
