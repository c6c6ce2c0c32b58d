/*
 * Shows the scorecards list with section headers and switches between loading, data, empty and
 * error presentations. It is driven by two LiveData streams of a view model shared across the
 * activity: scorecards and viewState. Tapping a row hands a copy of the scorecard to the view
 * model and asks the hosting ScorecardsActivity to show the detail fragment. The toolbar score
 * action and the request-info button both open the speakers screen. The view binding exists only
 * between onCreateView and onDestroyView, and every view access goes through requireBinding.
 */
package app.review

import app.analytics2.AnalyticsManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import app.binding.ScorecardsMainFragmentBinding
import decoration.SectionHeaderDecoration
import io.gong.mobileapp.R
import io.gong.mobileapp.screens.scorecards.ScorecardsActivity
import io.gong.mobileapp.screens.scorecards.SpeakersFragment
import io.gong.mobileapp.views.RequestInfoView
import app.scorecard.AnsweredScorecard
import app.scorecard.deepCopy
import app.util.AppLog

class ScorecardsMainFragment : Fragment() {

    /**
     * Scoped to the activity, so this fragment shares the selected scorecard and load state with
     * the fragments it opens.
     */
    private val viewModel: ChatPanelViewModel by activityViewModels()
    /**
     * Created with the fragment rather than the view, so the same adapter and its list are
     * reattached if the view is recreated.
     */
    private val adapter = ScorecardsAdapter(::moveToScorecardsQuestionsList)
    private var binding: ScorecardsMainFragmentBinding? = null

    private fun initObservers() {
        viewModel.scorecards.observe(viewLifecycleOwner) { scorecards -> submitScorecards(scorecards) }
        viewModel.viewState.observe(viewLifecycleOwner) { viewState -> updateViewState(viewState) }
    }

    private fun moveToScorecardsQuestionsList(scorecard: AnsweredScorecard) {
        // The view model receives a deepCopy rather than the instance held by the adapter's
        // current list.
        viewModel.selectScorecard(scorecard.deepCopy())

        // Casting assumes the host is ScorecardsActivity; any other host throws
        // ClassCastException.
        requireActivity().let { activity ->
            (activity as ScorecardsActivity).showFragment(ScorecardDetailFragment.create())
        }
    }

    private fun onScoreActionClick(menuItem: MenuItem): Boolean {

        requireActivity().let { activity ->
            (activity as ScorecardsActivity).showFragment(SpeakersFragment.newInstance())
        }
        AppLog.debug("score_action clicked")
        // Returning true marks the menu click as handled.
        return true
    }

    private fun showErrorState() {
        requireBinding().requestInfoView.apply {
            setProgressBarVisible(false)
            setButtonVisible(false)
            setRequestStatus(RequestInfoView.RequestStatus.ERROR)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The score action is disabled before any view exists; updateViewState later decides
        // whether the menu item is shown.
        viewModel.setScoreActionEnabled(false)
        binding = ScorecardsMainFragmentBinding.inflate(inflater, container, false)

        requireBinding().ratingsRecyclerView.let { v ->

            v.layoutManager = LinearLayoutManager(v.context)
            v.adapter = adapter
            v.addItemDecoration(
                SectionHeaderDecoration(
                    sectionHeaderHeight = v.resources.getDimensionPixelSize(R.dimen.recycler_section_header_height),
                    sticky = false,
                    adapter = adapter
                )
            )
            // The list stays invisible until a SHOW_DATA state reveals it, so the request-info
            // view is what shows during loading.
            v.visibility = View.INVISIBLE
        }

        requireBinding().requestInfoView.setButtonClickListener { button ->
            openSpeakers(button)
        }

        // Observers are bound to the view lifecycle, so they stop when the view is destroyed and
        // are registered again with each new view.
        initObservers()
        return requireBinding().root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding releases the destroyed view hierarchy; a later requireBinding call
        // throws.
        binding = null
    }

    override fun onResume() {
        super.onResume()
        AnalyticsManager.getInstance().screen(ScorecardsMainFragment::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireBinding().toolbar.let { toolbar ->

            toolbar.inflateMenu(R.menu.scorecards_menu)
            // The score item is inflated here but shown only when the user can answer.
            // updateViewState may later hide or show it again.
            if (viewModel.canAnswer()) {
                toolbar.menu.findItem(R.id.score_action).apply {
                    isVisible = true
                    setOnMenuItemClickListener { menuItem -> onScoreActionClick(menuItem) }
                }
            }
            toolbar.setNavigationOnClickListener { view -> onBackClick(view) }
        }
    }

    /**
     * launchWhenStarted holds the submission until the fragment is at least STARTED.
     */
    private fun submitScorecards(scorecards: List<AnsweredScorecard>) = lifecycleScope.launchWhenStarted {
        adapter.submitList(scorecards)
    }

    /**
     * Running once the fragment is STARTED also guarantees that onViewCreated has already inflated
     * the toolbar menu, which applyScoreActionVisibility depends on.
     */
    private fun updateViewState(viewState: ChatPanelViewModel.LoadState?) = lifecycleScope.launchWhenStarted {

        when (viewState) {
            ChatPanelViewModel.LoadState.LOADING -> {
                applyScoreActionVisibility(isVisible = false)
                requireBinding().requestInfoView.setProgressBarVisible(true)
            }

            ChatPanelViewModel.LoadState.SHOW_DATA -> {
                applyScoreActionVisibility(isVisible = viewModel.canAnswer())
                requireBinding().apply {
                    // The whole request-info view is hidden, which also covers the progress bar
                    // shown during LOADING.
                    requestInfoView.visibility = View.INVISIBLE
                    ratingsRecyclerView.visibility = View.VISIBLE
                }
            }

            ChatPanelViewModel.LoadState.NO_DATA -> {
                applyScoreActionVisibility(isVisible = viewModel.canAnswer())
                requireBinding().requestInfoView.let { requestInfoView ->

                    requestInfoView.setRequestStatus(RequestInfoView.RequestStatus.NO_DATA)
                    requestInfoView.setNoDataTitle(R.string.scorecards_screen_no_data_title)
                    // The empty state's button, which opens the speakers screen, appears only for
                    // users who can answer.
                    requestInfoView.setButtonVisible(viewModel.canAnswer())
                }
            }

            ChatPanelViewModel.LoadState.ERROR -> {
                applyScoreActionVisibility(isVisible = false)
                showErrorState()
            }

            else -> {
                // A null state and any unlisted value fall back to the error presentation and are
                // logged.
                applyScoreActionVisibility(isVisible = false)
                showErrorState()
                AppLog.warn("Unsupported view state: $viewState")
            }
        }
    }

    private fun openSpeakers(view: View) {
        requireActivity().let { activity ->
            (activity as ScorecardsActivity).showFragment(SpeakersFragment.newInstance())
        }
    }

    private fun onBackClick(view: View) {
        // Delegates to the activity's back handling, so the toolbar arrow acts like the system
        // back button.
        requireActivity().onBackPressed()
    }

    private fun applyScoreActionVisibility(isVisible: Boolean) {
        requireBinding().toolbar.menu.findItem(R.id.score_action).isVisible = isVisible
    }

    /**
     * Throws if called before onCreateView or after onDestroyView.
     */
    private fun requireBinding(): ScorecardsMainFragmentBinding = binding!!

    companion object {
        fun create(): ScorecardsMainFragment = ScorecardsMainFragment()
    }
}
