/*
 * Lists the call's speakers from the activity-scoped ChatPanelViewModel and opens a
 * ScorecardsListFragment for the tapped speaker through ScorecardsActivity.showFragment.
 */
package io.gong.mobileapp.screens.scorecards

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import app.analytics2.AnalyticsManager
import app.binding.SpeakersListBinding
import app.review.ChatPanelViewModel
import app.review.SpeakerAdapter
import app.scorecard.CallSpeaker

class SpeakersFragment: Fragment() {
    private var binding: SpeakersListBinding? = null
    private val viewModel: ChatPanelViewModel by activityViewModels()

    private fun moveToScorecardsList(speaker: CallSpeaker) {
        val scorecardsActivity = requireActivity() as ScorecardsActivity
        scorecardsActivity.showFragment(ScorecardsListFragment.newInstance(speaker.appUserId))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = SpeakersListBinding.inflate(inflater, container, false)
        val b = binding!!
        b.speakersRecyclerView.layoutManager = LinearLayoutManager(b.speakersRecyclerView.context)
        // The adapter receives viewModel.speakers as it is when the view is built. A tap passes
        // the speaker's appUserId, which the list screen uses as its call speaker id.
        b.speakersRecyclerView.adapter = SpeakerAdapter(viewModel.speakers) { o ->
            moveToScorecardsList(o)
        }
        // The toolbar's back arrow goes through the activity: it pops this screen off the back
        // stack, or falls back to default back handling when the stack is empty.
        b.speakersToolbar.setNavigationOnClickListener { onBackClicked(it) }
        return b.root
    }

    private fun onBackClicked(view: View) {
        val scorecardsActivity = requireActivity() as ScorecardsActivity
        scorecardsActivity.handleBackPress()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The binding is released with the view, so nothing here touches it between onDestroyView
        // and the next onCreateView.
        binding = null
    }

    override fun onResume() {
        super.onResume()
        AnalyticsManager.getInstance().screen(this::class.java)
    }

    companion object {
        fun newInstance() = SpeakersFragment()
    }
}
