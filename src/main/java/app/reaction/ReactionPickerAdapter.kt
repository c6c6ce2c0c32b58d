/*
 * Shows one tab per reaction emoji with its count, underlines the selected one, and on a tap
 * reports the new emoji through changeReaction.
 */
package app.reaction

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.binding.ReactionTitleItemBinding
import io.gong.mobileapp.R

class ReactionPickerAdapter(
    private val reactions: Map<String, Int>,
    private var selectedReaction: String,
    private val changeReaction: (String) -> Unit
) : RecyclerView.Adapter<ReactionPickerAdapter.ReactionViewHolder>() {

    class ReactionViewHolder(binding: ReactionTitleItemBinding) : RecyclerView.ViewHolder(binding.root) {
        val titleView: TextView = binding.reactionTitle
        var underlineView: View = binding.reactionUnderline
    }

    override fun onBindViewHolder(holder: ReactionViewHolder, position: Int) {

        // Positions follow the map's key iteration order, so that order must stay stable;
        // elementAt walks the keys on each bind.
        val emoji = reactions.keys.elementAt(position)
        val count = reactions[emoji]

        // For an emoji with 3 reactions the title is the emoji, a space and 3.
        holder.titleView.text = "$emoji $count"

        val underlineColor = if (emoji == selectedReaction) R.color.gong_purple else R.color.gong_gray_20
        holder.underlineView.setBackgroundColor(ContextCompat.getColor(holder.itemView.context, underlineColor))

        // The listener is set on every bind, so a recycled holder reports its current emoji.
        holder.itemView.setOnClickListener { view -> onReactionClick(emoji, view) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReactionViewHolder {

        val binding = ReactionTitleItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)

        return ReactionViewHolder(binding)
    }

    override fun getItemCount() = reactions.keys.size

    private fun onReactionClick(reaction: String, v: View) {

        selectedReaction = reaction

        changeReaction.invoke(reaction)

        // Every tab is rebound because both the old and the new selected tab change underline
        // color.
        notifyDataSetChanged()
    }
}
