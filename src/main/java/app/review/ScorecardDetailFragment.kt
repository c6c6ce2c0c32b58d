/*
 * Shows one scorecard, read-only or editable, from a ChatPanelViewModel scoped to the activity.
 * onCreateView inflates the binding and sets up the toolbar. It then either fills the rated
 * summary or hides it for new or edited scorecards, starts observing visibility changes, and
 * builds the question adapter. Back presses go through handleBackPress, which asks before
 * discarding new or edited work. Submitting goes through onPostClick, which queues the post
 * through the view model and follows the resulting WorkManager job by its id.
 */
package app.review

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.createViewModelLazy
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.analytics2.AnalyticsManager
import app.binding.ScorecardQuestionsBinding
import app.scorecard.AnsweredScorecard
import app.scorecard.answeredByFullName
import app.scorecard.findOverallAnswer
import app.scorecard.formatLastUpdateDate
import app.scorecard.isAnswered
import app.scorecard.isAnsweredByCurrentUser
import app.util.AppLog
import app.util.showToastText
import app.visibility.VisibilityPickerFragment
import io.gong.mobileapp.GongApplication
import io.gong.mobileapp.R
import io.gong.mobileapp.screens.scorecards.ScorecardsActivity
import java.util.UUID

class ScorecardDetailFragment : Fragment() {

    /**
     * Takes no arguments. The scorecard to show comes from the activity-scoped view model.
     */
    companion object Factory {
        fun create() = ScorecardDetailFragment()
    }

    /**
     * Non-null only between onCreateView and onDestroyView. getBinding throws outside that window.
     */
    private var binding: ScorecardQuestionsBinding? = null
    private lateinit var questionsAdapter: ScorecardAdapter

    /**
     * Uses the activity's ViewModelStore, so the scorecard and the isEditing flag outlive this
     * fragment and are shared with anything else that uses the activity-scoped instance.
     */
    private val viewModel: ChatPanelViewModel by createViewModelLazy(
        ChatPanelViewModel::class,
        { requireActivity().viewModelStore },
        { requireActivity().defaultViewModelProviderFactory },
    )

    private fun getBinding() = binding!!

    /**
     * A scorecard with no answered id, or one being edited, asks for confirmation first. Discard
     * clears the edits and then lets the activity go back, and Cancel only closes the dialog. A
     * viewed scorecard goes back at once.
     */
    private fun handleBackPress() {
        when {
            viewModel.answeredScorecard.answeredScorecardId == null || viewModel.isEditing -> {
                val dialog = AlertDialog.Builder(requireContext())
                    .setTitle(if (viewModel.isEditing) R.string.are_you_sure_cancel_editing else R.string.are_you_sure)
                    .setMessage(if (viewModel.isEditing) R.string.all_changes_will_be_discarded else R.string.scorecard_will_be_discarded)
                    .setPositiveButton(R.string.discard) { dialog, which ->
                        viewModel.discardEdits()
                        (requireActivity() as ScorecardsActivity).handleBackPress()
                    }
                    .setNegativeButton(R.string.cancel, null)
                    .create()
                dialog.show()
            }
            else -> {
                (requireActivity() as ScorecardsActivity).handleBackPress()
            }
        }
    }

    /**
     * The observer uses the activity as its lifecycle owner, so results still arrive after
     * clearBackStack in onPostClick has removed this fragment. Only SUCCEEDED calls
     * onSubmitSucceeded. FAILED shows a toast and logs, and any other state, or a null WorkInfo,
     * is only logged.
     */
    private fun observeScorecardPostRequest(scorecardPostId: UUID) {
        WorkManager.getInstance(requireActivity()).getWorkInfoByIdLiveData(scorecardPostId)
                .observe(requireActivity()) { workInfo: WorkInfo? ->
                    val status = workInfo?.state
                    when (status) {
                        WorkInfo.State.SUCCEEDED -> GongApplication.getContext().showToastText("Scorecard submitted for ${viewModel.answeredScorecard.userBeingReviewedFirstName}").also {
                            viewModel.onSubmitSucceeded()
                            AppLog.debug("successLog workInfo = $workInfo")
                        }
                        WorkInfo.State.FAILED -> GongApplication.getContext().showToastText("Scorecard for ${viewModel.answeredScorecard.userBeingReviewedFirstName} has failed to submit").also {
                            AppLog.error("failLog workInfo = $workInfo")
                        }
                        else -> AppLog.debug("Worker status: ${workInfo?.state}")
                    }
                }
    }

    private fun onVisibilityClick() {
        VisibilityPickerFragment().show(requireFragmentManager(), "VisibilityBottomSheetDialogFragment")
    }

    /**
     * The adapter receives isEditing as a value at construction. It must therefore be rebuilt
     * after the flag changes, which is what the edit menu action does.
     */
    private fun setupQuestionsList() {
        questionsAdapter = ScorecardAdapter(
                viewModel.answeredScorecard,
                viewModel.isEditing,
                ::onVisibilityClick,
                ::onPostClick)
        getBinding().questionsRecyclerView.adapter = questionsAdapter
    }

    /**
     * Fills the read-only summary of a submitted scorecard. The edit action is shown only when the
     * current user answered it.
     */
    private fun bindScorecard() {
        val binding = getBinding()
        binding.ratedLayout.visibility = View.VISIBLE

        val scorecard = viewModel.answeredScorecard
        binding.toolbar.menu.findItem(R.id.edit_action)?.isVisible = scorecard.isAnsweredByCurrentUser()
        binding.reviewerFullName.text = scorecard.answeredByFullName()
        binding.date.text = scorecard.formatLastUpdateDate()

        val overallRating = scorecard.findOverallAnswer().score
        binding.totalScoreStars.rating = overallRating?.toFloat() ?: 0f
        binding.totalScoreNumeric.text = getString(R.string.score_out_of_five, overallRating)

        val overallComment = scorecard.findOverallAnswer().answerText
        if (overallComment.isNullOrEmpty().not()) {
            binding.reviewerComment.visibility = View.VISIBLE
            binding.reviewerComment.text = "\"$overallComment\""
        } else {
            binding.reviewerComment.visibility = View.GONE
        }
    }

    /**
     * Sends nothing unless the overall question is answered; otherwise a dialog asks for it.
     * Visibility user ids are cleared for every type except OPT_IN_USERS, so only that type
     * submits a user list. The work id is handed to observeScorecardPostRequest, and the back
     * stack is cleared right after the job is queued.
     */
    private fun onPostClick() {
        val scorecard = viewModel.answeredScorecard
        if (scorecard.findOverallAnswer().isAnswered()) {
            if (scorecard.visibilityType != AnsweredScorecard.VisibilityType.OPT_IN_USERS) {
                scorecard.visibilityAppUserIds?.clear()
            }
            viewModel.markSubmitting()
            viewModel.submit(scorecard, ::observeScorecardPostRequest)
            (requireActivity() as ScorecardsActivity).clearBackStack()
        } else {
            val dialog = AlertDialog.Builder(requireContext())
                    .setMessage(R.string.scorecard_answer_overall_question)
                    .setPositiveButton(R.string.ok, null)
                    .create()
            dialog.show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered with this fragment as lifecycle owner. The callback is active only while the
        // fragment is at least started and is removed when the fragment is destroyed.
        activity?.onBackPressedDispatcher?.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                handleBackPress()
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = ScorecardQuestionsBinding.inflate(inflater, container, false)

        val binding = getBinding()
        binding.questionsRecyclerView.layoutManager = LinearLayoutManager(context)

        binding.toolbar.apply {
            title = viewModel.answeredScorecard.scorecardName
            inflateMenu(R.menu.scorecards_questions_menu)
            setNavigationOnClickListener {
                handleBackPress()
            }
            setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.edit_action -> {
                        // The flag is set before setupQuestionsList so the new adapter is built in
                        // edit mode. The summary is then hidden, and so is the action itself, so
                        // edit mode cannot be entered twice.
                        viewModel.isEditing = true
                        setupQuestionsList()
                        binding.ratedLayout.visibility = View.GONE
                        binding.toolbar.menu.findItem(R.id.edit_action)?.isVisible = false
                        true
                    }
                    else -> false
                }
            }
        }

        when {
            // Uses the same test as handleBackPress and onResume: a new or edited scorecard hides
            // the rated summary.
            viewModel.answeredScorecard.answeredScorecardId == null || viewModel.isEditing -> {
                binding.ratedLayout.visibility = View.GONE
            }
            else -> {
                bindScorecard()
            }
        }

        // This runs before setupQuestionsList assigns questionsAdapter. That is fine because
        // LiveData delivers only once the view lifecycle is started, and by then the lateinit is
        // set.
        observeScorecardChanges()
        setupQuestionsList()

        return getBinding().root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the destroyed view hierarchy is not kept alive by a fragment that
        // may outlive it.
        binding = null
    }

    override fun onResume() {
        super.onResume()
        // Reports the edit screen for new or edited scorecards and the view screen otherwise,
        // using the same condition as onCreateView.
        when {
            viewModel.answeredScorecard.answeredScorecardId == null || viewModel.isEditing -> {
                AnalyticsManager.getInstance().screen("scorecard_edit_screen")
            }
            else -> {
                AnalyticsManager.getInstance().screen("scorecard_view_screen")
            }
        }
    }

    private fun observeScorecardChanges() {
        viewModel.visibilityTypeLiveData.observe(viewLifecycleOwner) {
            // Rebinds only the row at index answers.size, one past the last answer, whenever the
            // visibility type changes. For example, with 5 answers it refreshes row 5.
            questionsAdapter.notifyItemChanged(viewModel.answeredScorecard.answers.size)
        }
    }
}
