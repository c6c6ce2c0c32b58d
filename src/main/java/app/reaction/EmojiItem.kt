/*
 * Holds an emoji's name and the Unicode text shown for it.
 */
package app.reaction

class EmojiItem(val name: String,
                val code: String)
