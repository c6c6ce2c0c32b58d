/*
 * Shows a bottom sheet with three visibility choices for an answered scorecard and writes the
 * choice to the activity-scoped ChatPanelViewModel. Tapping public or private sets the view
 * model's visibility type and dismisses at once. Tapping opt-in users opens a users picker seeded
 * with the current ids. The picker's result either stores the picked ids with the opt-in type, or
 * falls back to private when none were picked.
 */
package app.visibility

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.activityViewModels
import app.binding.TitleListBottomSheetBinding
import app.binding.TitleListBottomSheetLvItemBinding
import app.review.ChatPanelViewModel
import app.scorecard.AnsweredScorecard
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import io.gong.mobileapp.AppModel
import io.gong.mobileapp.R
import io.gong.mobileapp.screens.pickers.UsersPickerActivity

internal class VisibilityPickerFragment : BottomSheetDialogFragment() {
    private lateinit var binding: TitleListBottomSheetBinding
    /**
     * Scoped to the host activity, so the values set here are shared with other users of that
     * activity's view model.
     */
    private val viewModel by activityViewModels<ChatPanelViewModel>()

    /**
     * Registered as a property initializer because activity result callers must be registered
     * before the fragment is started.
     */
    private val usersPickerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { info ->
        onUsersPickerResult(info)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = TitleListBottomSheetBinding.inflate(inflater, container, false)
        // The adapter's init reads the view model and the fragment's context, so it can only be
        // built once the fragment is attached.
        val adapter = VisibilityAdapter()
        binding.itemsList.adapter = adapter
        binding.itemsList.setOnItemClickListener { parent, view, position, id ->
            onVisibilityItemClick(adapter, parent, view, position, id)
        }
        return binding.root
    }

    private fun onVisibilityItemClick(adapter: VisibilityAdapter, parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Position indexes straight into the adapter's fixed list, ordered public, opt-in users,
        // private.
        val item = adapter.items[position]
        val visibilityType = item.visibilityType
        if (visibilityType == AnsweredScorecard.VisibilityType.OPT_IN_USERS) {
            // Converts the stored Long ids to strings for the picker; a null list is passed on as
            // null.
            val leadersIds = viewModel.answeredScorecard.visibilityAppUserIds?.map { it.toString() } as ArrayList<String>?
            UsersPickerActivity.launch(requireActivity(), leadersIds, usersPickerLauncher)
        } else {
            viewModel.visibilityType = visibilityType
            dismiss()
        }
    }

    private fun onUsersPickerResult(info: ActivityResult) {
        // Any other result code leaves the visibility untouched and keeps the sheet open.
        if (info.resultCode == Activity.RESULT_OK) {
            val selectedStringIds = info.data?.getStringArrayListExtra(UsersPickerActivity.EXTRA_SELECTED_USER_IDS)
            // An empty selection falls back to private visibility
            if (selectedStringIds == null || selectedStringIds.isEmpty()) {
                viewModel.visibilityType = AnsweredScorecard.VisibilityType.PRIVATE
            } else {
                // Reads the same extra again and parses each id, e.g. ["12","7"] becomes [12, 7];
                // a non-numeric string would throw NumberFormatException.
                viewModel.answeredScorecard.visibilityAppUserIds = info.data?.getStringArrayListExtra(UsersPickerActivity.EXTRA_SELECTED_USER_IDS)?.map { it.toLong() } as MutableList<Long>?
                viewModel.visibilityType = AnsweredScorecard.VisibilityType.OPT_IN_USERS
            }
            // Closes the sheet after either branch of an OK result.
            dismiss()
        }
    }

    internal inner class VisibilityAdapter : BaseAdapter() {
        private val inflater: LayoutInflater
        val items: List<VisibilityItem>
        override fun getCount(): Int {
            return items.size
        }

        override fun getItem(position: Int): Any {
            return items[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * A new row is inflated on each call; convertView is not used.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val binding = TitleListBottomSheetLvItemBinding.inflate(inflater, parent, false)
            val textView = binding.visibilityItemText
            val item = items[position]
            textView.text = item.title
            // Selection is read live from the scorecard's type, not from the item's isSelected
            // flag, which is only set at construction.
            val isSelected = item.visibilityType == viewModel.answeredScorecard.visibilityType
            textView.isSelected = isSelected
            textView.setCompoundDrawablesWithIntrinsicBounds(item.drawableResourceId, 0, if (isSelected) R.drawable.deal_board_selected_icon else 0, 0)
            // Converts 10 dp to pixels, e.g. at density 2.0 the padding is 20 px.
            textView.compoundDrawablePadding = (10 * textView.resources.displayMetrics.density).toInt()
            return binding.root
        }

        private fun buildOptInUsersTitle(): String {
            val usersIds = viewModel.answeredScorecard.visibilityAppUserIds
            var usersString = ""
            // Null or empty ids give an empty suffix; three ids give "(3)", which is formatted
            // into the title string.
            if (usersIds != null && usersIds.isNotEmpty()) {
                usersString = "(" + usersIds.size + ")"
            }
            return getString(R.string.comment_voice_dialog_visibility_opt_in_users, usersString)
        }

        /**
         * Runs after the property declarations, building the items from the view model's state at
         * this moment; titles and isSelected flags are not rebuilt later.
         */
        init {
            items = listOf(
                VisibilityItem(AnsweredScorecard.VisibilityType.PUBLIC, getString(R.string.comment_voice_dialog_visibility_anyone, AppModel.getInstance().getUser()?.companyName), R.drawable.comment_company_visibility, viewModel.answeredScorecard.visibilityType == AnsweredScorecard.VisibilityType.PUBLIC),
                VisibilityItem(AnsweredScorecard.VisibilityType.OPT_IN_USERS, buildOptInUsersTitle(), R.drawable.people, viewModel.answeredScorecard.visibilityType == AnsweredScorecard.VisibilityType.OPT_IN_USERS),
                VisibilityItem(AnsweredScorecard.VisibilityType.PRIVATE, getString(R.string.comment_voice_dialog_visibility_only_me), R.drawable.comment_only_me_visibility, viewModel.answeredScorecard.visibilityType == AnsweredScorecard.VisibilityType.PRIVATE)
            )
            // Requires an attached fragment: a null context makes this non-null cast throw.
            inflater = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        }
    }
}
