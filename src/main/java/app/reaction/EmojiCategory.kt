package app.reaction

/**
 * One section of the emoji picker: its id, its title and its emojis in order.
 */
data class EmojiCategory(val id: String, val name: String, val emojis: ArrayList<EmojiItem>)
