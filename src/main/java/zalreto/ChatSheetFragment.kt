/*
 * Bottom sheet listing the chat messages of a call, with a play/pause button driving the hosting
 * call screen's player. Messages and an optional starting message id travel in the fragment
 * arguments as JSON and a long. When a starting id is given, its row starts selected, the list
 * scrolls to it and the sheet opens expanded. The view binding exists only between onCreateView
 * and onDestroyView.
 */
package zalreto

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.binding.ZoomChatModalBinding
import app.util.AppUtils
import com.google.gson.reflect.TypeToken
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import androidx.core.content.res.ResourcesCompat
import io.gong.mobileapp.R
import io.gong.mobileapp.screens.call.CallScreenActivity

class ChatSheetFragment : BottomSheetDialogFragment() {

    // Both are kept in the arguments, so a sheet the system re-creates shows the same chat.
    private val messages: List<ChatMessage> by lazy {
        AppUtils.parseJsonType(requireArguments().getString(ARG_MESSAGES), object : TypeToken<List<ChatMessage>>() {})
    }
    /**
     * Returns null when no initial time was passed, since a Bundle long has no null value of its
     * own.
     */
    private val initialTime: Long?
        get() = requireArguments().takeIf { it.containsKey(ARG_INITIAL_TIME) }?.getLong(ARG_INITIAL_TIME)

    private var binding: ZoomChatModalBinding? = null

    /**
     * Throws if called before onCreateView or after onDestroyView, when binding is null.
     */
    private fun getBinding(): ZoomChatModalBinding = binding!!

    companion object {
        private const val ARG_MESSAGES = "messages"
        private const val ARG_INITIAL_TIME = "initialTime"

        @JvmStatic
        fun newInstance(chatMessages: List<ChatMessage>, initialTime: Long?): ChatSheetFragment {
            return ChatSheetFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_MESSAGES, AppUtils.toJson(chatMessages))
                    initialTime?.let { putLong(ARG_INITIAL_TIME, it) }
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = ZoomChatModalBinding.inflate(inflater, container, false)

        val binder = getBinding()

        // When the play/pause gets pressed, we need to keep the icon updated with the correct icon to
        // represent the next state.
        val activity = this.activity as CallScreenActivity
        // Reads the player's current state each time, so the icon shows the action the next press
        // will take.
        val setPlayPauseButton = {
            binder.playPause.setImageDrawable(
                ResourcesCompat.getDrawable(
                    activity.resources,
                    if (activity.getPlayerController().isPlaying()) {
                        R.drawable.comment_voice_pause
                    } else {
                        R.drawable.comment_voice_play
                    },
                    null
                )
            )
        }

        // Stays -1 when no initial time was given or no message has that id, leaving every row
        // unselected.
        val initialIndex = initialTime?.let { time ->
            messages.indexOfMessage(time)
        } ?: -1

        // The icon refresh doubles as the row-tap listener, so the icon is re-read after each
        // message selection.
        binder.zoomChatRecyclerView.adapter =
            ChatAdapter(messages, initialIndex, activity, setPlayPauseButton)

        binder.zoomChatTitle.text = getString(R.string.zoom_chat_title, messages.size)

        val bottomSheetDialog = dialog as? BottomSheetDialog
        val bottomSheetBehavior = bottomSheetDialog?.behavior
        if (bottomSheetBehavior != null) {
            binder.root.setOnClickListener {
                // Any state other than expanded, such as collapsed or half-expanded, goes to
                // expanded, so repeated taps toggle between the two.
                bottomSheetBehavior.state = when (bottomSheetBehavior.state) {
                    BottomSheetBehavior.STATE_EXPANDED -> {
                        BottomSheetBehavior.STATE_COLLAPSED
                    }

                    else -> {
                        BottomSheetBehavior.STATE_EXPANDED
                    }
                }
            }
        }

        binder.playPause.setOnClickListener {
            if (activity.getPlayerController().isPlaying()) {
                activity.getPlayerController().pause()
            } else {
                activity.getPlayerController().play()
            }
            setPlayPauseButton()
        }

        // Sets the icon once at creation so it matches the player before any tap.
        setPlayPauseButton()
        return getBinding().root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding lets the views be collected while the fragment instance lives on.
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scrolling waits until the view exists, and runs only when a starting message was given.
        initialTime?.let { time ->
            val index = messages.indexOfMessage(time)
            getBinding().zoomChatRecyclerView.scrollToPosition(index)
            (dialog as? BottomSheetDialog)?.behavior?.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }
}
