/*
 * Flattens the categories into one row list, each category followed by its emojis, and shows it in
 * a RecyclerView with two view types: a header bound to the category name and a text cell showing
 * the emoji's code. Tapping an emoji records it with RecentEmojiManager, then passes the comment
 * and the code to the ReactionListener. The rows are built once at construction, so emojis added
 * to the categories afterwards are not shown.
 */
package app.reaction

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.binding.EmojiCategoryItemBinding
import io.gong.mobileapp.R
import zalreto.CallComment

/**
 * The emoji picker's grid: each category's header row followed by its emojis. Picking an emoji
 * counts it as recently used and reports it as the reaction to the comment.
 */
class EmojiGridAdapter(
    private val context: Context,
    private val categories: List<EmojiCategory>,
    private val comment: CallComment,
    private val listener: ReactionListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val headerViewType = 0
    private val emojiViewType = 1

    /** Each row is a category (header) or an emoji, in display order. */
    private val rows: List<Any> = categories.flatMap { listOf<Any>(it) + it.emojis }

    private val recentEmojiManager = RecentEmojiManager(context)

    class HeaderHolder(val binding: EmojiCategoryItemBinding) : RecyclerView.ViewHolder(binding.root)

    class EmojiHolder(val emojiView: TextView) : RecyclerView.ViewHolder(emojiView)

    /**
     * Headers sit among emojis: with categories of 2 and 3 emojis, rows 0 and 3 are headers, the
     * rest emojis.
     */
    override fun getItemViewType(position: Int): Int =
        if (rows[position] is EmojiCategory) headerViewType else emojiViewType

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == headerViewType) {
            HeaderHolder(EmojiCategoryItemBinding.inflate(inflater, parent, false))
        } else {
            EmojiHolder(inflater.inflate(R.layout.emoji_grid_item, parent, false) as TextView)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HeaderHolder -> holder.binding.text.text = (rows[position] as EmojiCategory).name
            is EmojiHolder -> {
                val emoji = rows[position] as EmojiItem
                holder.emojiView.text = emoji.code
                // Set on every bind because recycled holders move between rows, so the listener
                // must capture this row's emoji.
                holder.emojiView.setOnClickListener { onEmojiClicked(emoji) }
            }
        }
    }

    private fun onEmojiClicked(emoji: EmojiItem) {
        recentEmojiManager.recordUsage(emoji)
        listener.onReactionSelected(comment, emoji.code)
    }

    /**
     * Headers count as rows, so that example gives 7.
     */
    override fun getItemCount() = rows.size
}
