/*
 * Lists call speakers in a RecyclerView. Each row shows avatar text from Speaker.initials, the
 * name with a host marker and the title. Tapping a row passes that speaker to the callback given
 * to the constructor.
 */
package app.review

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.binding.SpeakerItemBinding
import app.scorecard.CallSpeaker
import zalreto.Speaker

class SpeakerAdapter(
    private val speakers: List<CallSpeaker>,
    private val onSpeakerItemClickListener: (CallSpeaker) -> Unit
) : RecyclerView.Adapter<SpeakerAdapter.SpeakerHolder>() {

    inner class SpeakerHolder(binding: SpeakerItemBinding) :
        RecyclerView.ViewHolder(binding.root) {
        val speakerName: TextView = binding.speakerName
        val speakerTitle: TextView = binding.speakerTitle
        val speakerAvatar: TextView = binding.speakerAvatar
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SpeakerHolder {
        val binding = SpeakerItemBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return SpeakerHolder(binding)
    }

    override fun onBindViewHolder(holder: SpeakerHolder, position: Int) {
        val speaker = speakers[position]
        holder.apply {
            speakerAvatar.text = Speaker.initials(speaker.speakerName)
            speakerName.text = formatSpeakerName(speaker.speakerName, speaker.isHost)
            speakerTitle.text = speaker.speakerTitle
            // The click listener is set on every bind, so a recycled row reports the speaker now
            // at its position and not one it showed earlier.
            itemView.setOnClickListener { onSpeakerClick(this@SpeakerAdapter, speaker, it) }
        }
    }

    private fun onSpeakerClick(adapter: SpeakerAdapter, speaker: CallSpeaker, view: View) {
        adapter.onSpeakerItemClickListener(speaker)
    }

    /**
     * A host gets a fixed suffix, so a name N becomes "N (host)". The suffix is a literal string
     * and does not come from resources.
     */
    private fun formatSpeakerName(name: String, isHost: Boolean): String {
        return if (isHost) "$name (host)" else name
    }

    override fun getItemCount(): Int {
        return speakers.size
    }
}
