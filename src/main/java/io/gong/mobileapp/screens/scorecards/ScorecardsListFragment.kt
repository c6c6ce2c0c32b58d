/*
 * Shows the answered scorecards for one call speaker and lets the user open one for detail.
 * onCreate reads the speaker id from the arguments and asks a fragment-scoped ChatViewModel to
 * load messages for it, together with the call id held by the activity-scoped ChatPanelViewModel.
 * onCreateView then observes that model's messages and loadState against the view lifecycle. A
 * tapped scorecard is handed to the shared model, and the detail screen is pushed through
 * ScorecardsActivity.
 */
package io.gong.mobileapp.screens.scorecards

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import app.analytics2.AnalyticsManager
import app.binding.ScorecardsListBinding
import app.review.AnsweredScorecardsAdapter
import app.review.ChatPanelViewModel
import app.review.ChatViewModel
import app.review.ScorecardDetailFragment
import app.util.AppLog
import io.gong.mobileapp.R
import app.scorecard.AnsweredScorecard
import app.scorecard.deepCopy
import io.gong.mobileapp.views.RequestInfoView

class ScorecardsListFragment : Fragment() {
    private val scorecardsViewModel: ChatPanelViewModel by activityViewModels()
    private val listViewModel: ChatViewModel  by viewModels()
    private var binding: ScorecardsListBinding? = null
    private var callSpeakerId = 0L
    /**
     * Passes a deepCopy of the tapped item to the shared model before pushing the detail screen,
     * so the selection is already set when that fragment is shown.
     */
    private fun moveToScorecardsQuestionsList(scorecard: AnsweredScorecard) {
        scorecardsViewModel.selectScorecard(scorecard.deepCopy())
        val  activity = requireActivity() as ScorecardsActivity
        activity.showFragment(ScorecardDetailFragment.create())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Scoring is switched off in the shared model every time this list builds its view.
        scorecardsViewModel.setScoreActionEnabled(false)
        binding = ScorecardsListBinding.inflate(inflater, container, false)
        val b = binding!!
        b.toolbar.setNavigationOnClickListener {
            onBackClicked(it)
        }
        b.scorecardsRecyclerView.layoutManager = LinearLayoutManager(context)
        initObservers()
        return b.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onResume() {
        super.onResume()
        AnalyticsManager.getInstance().screen(this::class.java)
    }

    private fun onBackClicked(view: View) {
        val scorecardsActivity = requireActivity() as ScorecardsActivity
        scorecardsActivity.handleBackPress()
    }

    /**
     * Expects a non-empty list: the first scorecard's reviewed-user first name fills both the
     * description and the toolbar title. For example, a name of Sam gives the title "Score Sam".
     */
    private fun onScorecardsLoaded(list: List<AnsweredScorecard>) {
        val name = list[0].userBeingReviewedFirstName
        val b = binding!!
        b.scorecardsRecyclerView.adapter = AnsweredScorecardsAdapter(list) { item ->
            moveToScorecardsQuestionsList(item)
        }
        b.description.text = getString(R.string.select_scorecard_to_give_feedback, name)
        b.toolbar.title = "Score $name"
    }

    private fun initObservers() = with(listViewModel) {
        messages.observe(viewLifecycleOwner) { onScorecardsLoaded(it) }
        loadState.observe(viewLifecycleOwner) { renderViewState(it) }
    }

    /**
     * The block runs only once the fragment's lifecycle is at least STARTED, and it reads binding
     * at that moment rather than when the state was emitted.
     */
    private fun renderViewState(state: ChatPanelViewModel.LoadState?) = lifecycleScope.launchWhenStarted {
        when (state) {
            ChatPanelViewModel.LoadState.NO_DATA -> {
                val b = binding!!.requestInfoScorecardsRatings
                b.setRequestStatus(RequestInfoView.RequestStatus.NO_DATA)
                b.setNoDataTitle(R.string.scorecards_screen_no_data_title)
                b.setButtonVisible(false)
            }
            ChatPanelViewModel.LoadState.SHOW_DATA -> {
                val b = binding!!
                // INVISIBLE hides the status view but keeps its layout space.
                b.requestInfoScorecardsRatings.visibility = View.INVISIBLE
                b.scorecardsRecyclerView.visibility = View.VISIBLE
            }
            ChatPanelViewModel.LoadState.LOADING -> {
                binding!!.requestInfoScorecardsRatings.setProgressBarVisible(true)
            }
            ChatPanelViewModel.LoadState.ERROR -> {
                showError()
            }
            else -> {
                showError()
                AppLog.warn( "Unsupported view state: $state")
            }
        }
    }

    /**
     * Loading starts here, once per fragment instance, rather than on each view creation. Without
     * a call-speaker-id argument the speaker id stays 0.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            callSpeakerId = it.getLong("call-speaker-id", callSpeakerId)
        }
        listViewModel.loadMessages(scorecardsViewModel.callId, callSpeakerId)
    }

    /**
     * Stops the progress indicator, hides the button and switches the status view to its error
     * state.
     */
    private fun showError() {
        binding!!.requestInfoScorecardsRatings.let {
            it.setProgressBarVisible(false)
            it.setButtonVisible(false)
            it.setRequestStatus(RequestInfoView.RequestStatus.ERROR)
        }
    }

    companion object {
        /**
         * Stores the speaker id under the same key that onCreate reads.
         */
        fun newInstance(callSpeakerId: Long) = ScorecardsListFragment().apply {
            arguments = Bundle().also {
                it.putLong("call-speaker-id", callSpeakerId)
            }
        }
    }
}
