/*
 * Shows chat messages as list rows and tracks which row is selected. Each row gets a colour bar
 * and a background from the sender's affiliation, and hides the commenter name when the same
 * person sent the previous message. A tap tells the activity, runs the caller's listener, then
 * rebinds the old and new selected rows so only the new one draws the selected background.
 */
package zalreto

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.binding.ZoomChatRvItemBinding
import io.gong.mobileapp.screens.call.CallScreenActivity
import java.time.ZoneId
import java.time.format.DateTimeFormatter

internal class ChatAdapter(
    private val chatMessages: List<ChatMessage>,
    private var selectedIndex: Int,
    private val activity: CallScreenActivity,
    private val onClickListener: () -> Unit
) : RecyclerView.Adapter<ChatAdapter.MessageHolder>() {

    /**
     * Formats only minutes and seconds, so any hour part of the time is dropped; a point in time
     * at 1:02:03 shows as 02:03.
     */
    private val timeFormat = DateTimeFormatter.ofPattern("mm:ss").withZone(ZoneId.systemDefault())

    inner class MessageHolder(private val binding: ZoomChatRvItemBinding) :
        RecyclerView.ViewHolder(binding.root) {
        private val messageView = binding.messageText
        private val commenterView = binding.commenterText
        private val timeView = binding.timeText
        private val separatorView = binding.separator

        fun bind(message: ChatMessage, grouped: Boolean, selected: Boolean) {
            messageView.text = message.message
            commenterView.text = message.fullName
            timeView.text = timeFormat.format(message.pointInTime)
            val affiliation = message.affiliation
            val context = binding.root.context
            separatorView.setBackgroundColor(affiliation.getBarColor(context))
            messageView.background = affiliation.getBackgroundDrawable(context, selected)
            // Grouped rows hide the name so a run of messages from one commenter shows it once.
            commenterView.visibility = if (grouped) View.GONE else View.VISIBLE
            binding.root.setOnClickListener {
                activity.onChatMessageSelected(message)
                onClickListener()

                // this is an ugly way to handle marking an item as selecting so it can show selected
                // background.
                notifyItemChanged(selectedIndex)
                // The position is read at tap time rather than captured at bind time, so it stays
                // correct if rows moved since binding.
                selectedIndex = adapterPosition
                notifyItemChanged(selectedIndex)
            }
        }
    }

    override fun onBindViewHolder(holder: MessageHolder, position: Int) {
        // A selectedIndex of -1 matches no position, so no row starts selected.
        holder.bind(chatMessages[position], chatMessages.isGrouped(position), position == selectedIndex)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageHolder = MessageHolder(
        ZoomChatRvItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount(): Int = chatMessages.size
}
