/*
 * Maps a message sender's affiliation to its row colours, and gives list helpers for grouping rows
 * and finding a message by id.
 */
package zalreto

import android.content.Context
import androidx.annotation.ColorRes
import androidx.core.content.res.ResourcesCompat
import io.gong.mobileapp.R

/**
 * Only a selected row gets an affiliation-specific background; every unselected row shares one
 * plain drawable.
 */
private fun Affiliation.getBackgroundResId(selected: Boolean): Int = if (selected) {
    when (this) {
        Affiliation.COMPANY -> R.drawable.zoom_chat_rounded_background_us
        Affiliation.NON_COMPANY -> R.drawable.zoom_chat_rounded_background_them
        Affiliation.UNCLASSIFIED -> R.drawable.zoom_chat_rounded_background_unknown
    }
} else {
    R.drawable.zoom_chat_rounded_background
}

internal fun Affiliation.getBackgroundDrawable(context: Context, selected: Boolean) =
    ResourcesCompat.getDrawable(context.resources, getBackgroundResId(selected), null)

/**
 * Passing a null theme resolves the colour without theme attributes.
 */
internal fun Affiliation.getBarColor(context: Context): Int =
    context.resources.getColor(getBarColorId(), null)

@ColorRes
private fun Affiliation.getBarColorId(): Int = when (this) {
    Affiliation.COMPANY -> R.color.gong_purple_80
    Affiliation.NON_COMPANY -> R.color.gong_pink_80
    Affiliation.UNCLASSIFIED -> R.color.gong_gray_50
}

/**
 * Compares only the full name, so two different people with the same name are grouped together.
 */
private fun ChatMessage.isGrouped(prevMessage: ChatMessage): Boolean {
    return fullName == prevMessage.fullName
}

// A message is grouped with the previous one when both come from the same commenter.
internal fun List<ChatMessage>.isGrouped(index: Int): Boolean = index > 0 && this[index].isGrouped(this[index - 1])

/**
 * Returns the first message whose messageId equals the given value, or -1 when none matches or the
 * list is empty.
 */
internal fun List<ChatMessage>.indexOfMessage(time: Long): Int {
    forEachIndexed { index, message ->
        if (message.messageId == time) {
            return index
        }
    }
    return -1
}
