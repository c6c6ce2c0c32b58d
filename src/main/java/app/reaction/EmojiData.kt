package app.reaction

import com.google.gson.annotations.SerializedName

/**
 * The contents of assets/emojis.json: the categories name their emojis, and the emojis map gives
 * each name its code (hex code points joined by "-").
 */
class EmojiData(
    @SerializedName("categories") val categories: List<Category>,
    @SerializedName("emojis") val emojis: Map<String, Emoji>
) {
    class Category(
        @SerializedName("id") val id: String,
        @SerializedName("name") val name: String,
        @SerializedName("emojiNames") val emojiNames: List<String>
    )

    class Emoji(@SerializedName("code") val code: String?)
}
