/*
 * Shows a horizontal picker of reactions with counts above a vertical list of the users who chose
 * the selected reaction. Both views read the activity's ReactionsViewModel. Picking a reaction
 * calls changeSelectedReaction, which updates the view model and pushes that reaction's users into
 * reactionsLiveData. The observer on reactionsLiveData then refreshes the user adapter. binding
 * exists only between onCreateView and onDestroyView.
 */
package io.gong.mobileapp.screens.call.comments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.analytics2.AnalyticsManager
import app.binding.ReactionsMainBinding
import io.gong.mobileapp.R
import app.reaction.ReactingUser
import app.reaction.ReactingUsersAdapter
import app.reaction.ReactionPickerAdapter
import app.reaction.ReactionsViewModel

class ReactionsMainFragment : Fragment() {
    private var binding: ReactionsMainBinding? = null
    private lateinit var reactionsUsersAdapter: ReactingUsersAdapter
    private lateinit var data: Map<String, List<ReactingUser>>

    private val viewModel: ReactionsViewModel by activityViewModels()

    private var users: ArrayList<ReactingUser> = ArrayList<ReactingUser>()
    /**
     * mapValues keeps data's key order, so the keys of reactionCounts come in the same order as
     * data.keys.
     */
    private var reactionCounts: MutableMap<String, Int> = LinkedHashMap()

    private fun changeSelectedReaction(selectedReaction: String) {
        viewModel.selectReaction(selectedReaction)
        // Becomes null if the key is absent, and the observer then leaves the adapter's users
        // unchanged.
        viewModel.reactionsLiveData.value = data[selectedReaction]

        // indexOf gives the reaction's position in data.keys, or -1 if it is absent.
        binding!!.reactionsRecyclerView.scrollToPosition(
            data.keys.indexOf(
                selectedReaction
            )
        )
    }


    companion object {


        fun newInstance(): ReactionsMainFragment {
            return ReactionsMainFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View {

        // This is registered before the adapter is assigned. The observer fires only once the view
        // lifecycle has started, and by then onCreateView has set reactionsUsersAdapter.
        viewModel.reactionsLiveData.observe(viewLifecycleOwner) { users ->

            users?.let { reactionsUsersAdapter.setUsers(it) }
            reactionsUsersAdapter.notifyDataSetChanged()
        }

        data = viewModel.reactions
        val defaultReaction = viewModel.selectedReaction
        val selectedReactionUsers = data[defaultReaction]
        selectedReactionUsers?.let {
            users.addAll(it)
        }

        val reactionsList = data.mapValues {
            it.value.size
        }
        reactionCounts.putAll(reactionsList)
        // Seeds the adapter with the current live data value. Later changes arrive through the
        // observer above.
        reactionsUsersAdapter = ReactingUsersAdapter(viewModel.reactionsLiveData.value)
        binding = ReactionsMainBinding.inflate(inflater, container, false)

        // The plural depends on the number of distinct reactions, not on the number of users.
        binding!!.reactionsToolbar.title =
            binding!!.reactionsToolbar.resources.getQuantityString(
                R.plurals.reactions_title,
                reactionCounts.size,
                reactionCounts.size
            )
        binding!!.reactingUsersRecyclerView.layoutManager =
            LinearLayoutManager(binding!!.reactingUsersRecyclerView.context)
        binding!!.reactingUsersRecyclerView.adapter = reactionsUsersAdapter

        val layoutManager = object :
            LinearLayoutManager(binding!!.reactionsRecyclerView.context, LinearLayoutManager.HORIZONTAL, false) {
            // Overwrites each child's width, then accepts the params by returning true. With five
            // or more reactions each item takes 22% of the width, so about 4.5 are visible and the
            // list scrolls. With fewer, the items share the width equally, so 3 reactions in 900
            // px get 300 px each.
            override fun checkLayoutParams(lp: RecyclerView.LayoutParams): Boolean {
                // force recyclerview items width by customizing layout manager
                lp.width =
                    if (reactionCounts.size > 4) (width * .22).toInt() else width / reactionCounts.size
                return true
            }
        }
        binding!!.reactionsRecyclerView.layoutManager = layoutManager
        // The picker receives the counts, the initial selection and changeSelectedReaction as its
        // selection callback.
        binding!!.reactionsRecyclerView.adapter = ReactionPickerAdapter(reactionCounts, defaultReaction, ::changeSelectedReaction)
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the binding so the destroyed view is not kept alive. Any binding!! after this
        // throws.
        binding = null

    }

    override fun onStop() {
        super.onStop()
        // Reports this screen to analytics each time the fragment stops.
        AnalyticsManager.getInstance().screen(ReactionsMainFragment::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Safe to dereference here because onCreateView has already set binding.
        binding!!.reactionsToolbar.setNavigationOnClickListener {
            requireActivity().onBackPressed()
        }
    }

}
