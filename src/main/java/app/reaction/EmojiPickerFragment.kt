/*
 * Shows emojis in a grid grouped by category and passes the chosen emoji, with the call comment it
 * reacts to, to a ReactionListener through EmojiGridAdapter. onCreateView loads the categories,
 * works out where each category header sits in the flat list, sizes the grid so headers fill a
 * whole row, and wires the category buttons to scroll to those headers. The view binding exists
 * only between onCreateView and onDestroyView.
 */
package app.reaction

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import app.analytics2.AnalyticsManager
import app.binding.EmojiKeyboardBinding
import app.util.AppUtils
import io.gong.mobileapp.screens.call.CallScreenActivity
import zalreto.CallComment

class EmojiPickerFragment() : Fragment() {

    private lateinit var comment: CallComment
    private lateinit var commentReactionListener: ReactionListener

    /**
     * Besides filling the fields, stores the comment as JSON in the arguments so an instance
     * re-created through the empty constructor can restore it.
     */
    constructor(comment: CallComment, commentReactionListener: ReactionListener) : this() {
        this.comment = comment
        this.commentReactionListener = commentReactionListener
        arguments = Bundle().apply { putString(ARG_COMMENT, AppUtils.toJson(comment)) }
    }

    private fun scrollToHeader(
        gridLayoutManager: GridLayoutManager,
        headersLocations: ArrayList<Int>,
        index: Int,
        view: View?
    ) {
        // Offset 0 puts the chosen header at the top edge of the list.
        gridLayoutManager.scrollToPositionWithOffset(headersLocations[index], 0)
    }

    /**
     * Lets section headers span the whole row, emojis take a single cell.
     */
    private class HeaderSpanSizeLookup(private val headerLocations: ArrayList<Int>) :
        GridLayoutManager.SpanSizeLookup() {

        /**
         * A header takes headerLocations.size cells, which equals the category count and so the
         * grid's span count, filling the row.
         */
        override fun getSpanSize(position: Int): Int =
            if (headerLocations.contains(position)) {
                headerLocations.size
            } else {
                1
            }
    }

    companion object {
        private const val ARG_COMMENT = "comment"

        @JvmStatic
        fun newInstance(
            comment: CallComment,
            commentReactionListener: ReactionListener
        ): EmojiPickerFragment {
            return EmojiPickerFragment(comment, commentReactionListener)
        }
    }

    private var binding: EmojiKeyboardBinding? = null

    private fun getBinding(): EmojiKeyboardBinding {
        // Throws if called before onCreateView or after onDestroyView, since the binding is only
        // set between them.
        return binding!!
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)

        binding = EmojiKeyboardBinding.inflate(inflater, container, false)

        val context = requireContext()

        // A picker the system re-creates reads its comment from the arguments and reacts through
        // the call screen's comment presenter.
        if (!::comment.isInitialized) {
            comment = AppUtils.parseJsonClass(requireArguments().getString(ARG_COMMENT), CallComment::class.java)
            commentReactionListener = (requireActivity() as CallScreenActivity).getCommentPresenter()
        }

        // Load emojis
        val emojiCategories = EmojiLoader(context).loadEmojis()

        // Find the header index locations
        val headerIndices = ArrayList<Int>()
        // Each category takes one header position plus one per emoji; with 6 and 40 emojis the
        // headers land at 0 and 7.
        var headerIndex = 0
        for (category in emojiCategories) {
            headerIndices.add(headerIndex)
            // Skip the category's emojis plus its section header
            headerIndex += category.emojis.size + 1
        }

        // Use a GridLayoutManager with one column per category
        val adapter = this.context?.let { EmojiGridAdapter(it, emojiCategories, comment, commentReactionListener) }
        // The span count equals the category count, so each emoji row holds that many cells.
        val layoutManager = GridLayoutManager(this.context, emojiCategories.size)
        layoutManager.spanSizeLookup = HeaderSpanSizeLookup(headerIndices)

        getBinding().emojisRecyclerView.setLayoutManager(layoutManager);
        getBinding().emojisRecyclerView.setAdapter(adapter);

        // Setup the category buttons
        val categoriesLayout = getBinding().categories
        val categoryCount = categoriesLayout.childCount
        // Button i scrolls to category i's header, so the buttons must follow the category order
        // and be no more than the categories.
        for (i in 0..(categoryCount - 1)) {

            val categoryButton = categoriesLayout.getChildAt(i)

            categoryButton.setOnClickListener {
                scrollToHeader(layoutManager, headerIndices, i, it)
            }
        }

        return getBinding().root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding keeps the fragment from holding views after they are destroyed.
        binding = null
    }

    override fun onStop() {
        super.onStop()
        // record we showed our fragment
        AnalyticsManager.getInstance().screen(EmojiPickerFragment::class.java)
    }
}
