/*
 * Builds the emoji picker's category list: the emoji JSON asset is read into a string, parsed by
 * Gson into EmojiData, and each category's emoji names are looked up in its emoji map and turned
 * into display text. The frequently used category from RecentEmojiManager is added first, so it
 * sits at index 0 of the result.
 */
package app.reaction

import android.content.Context
import app.util.AppLog
import com.google.gson.Gson
import java.nio.charset.Charset

class EmojiLoader(private val context: Context) {

    private fun loadJSONFromAsset(): String {
        val inputStream = context.assets.open("emojis.json")
        val size = inputStream.available()
        val buffer = ByteArray(size)
        inputStream.read(buffer)
        inputStream.close()
        // Bytes are decoded with the platform's default charset.
        return String(buffer, Charset.defaultCharset())
    }

    private val recentEmojiManager = RecentEmojiManager(context)

    fun loadEmojis(): ArrayList<EmojiCategory> {
        val timeStart = System.nanoTime()

        val theString = loadJSONFromAsset()

        val gson = Gson()
        val emojisData = gson.fromJson(theString, EmojiData::class.java)

        val list: ArrayList<EmojiCategory> = ArrayList()

        list.add(recentEmojiManager.getFrequentlyUsedCategory())

        for (category in emojisData.categories) {

            val emojis: ArrayList<EmojiItem> = ArrayList()
            for (emojiName: String in category.emojiNames) {

                val emojiInfo = emojisData.emojis[emojiName]
                var emojiCode: String? = emojiInfo?.code

                // Parse the code to an Int
                var emojiUnicode = ""

                // Convert the code to Unicode.
                // The code is in hex, separated by a "-", for double unicode characters.
                while (emojiCode != null && emojiCode!!.contains("-")) {

                    // Each dash-separated hex part becomes one code point; for "1f44d-1f3fb" this
                    // peels 0x1f44d and leaves "1f3fb" for the decode after the loop.
                    val char = Integer.decode("0x${emojiCode!!.substringBefore("-")}")
                    emojiUnicode += String(Character.toChars(char))

                    emojiCode = emojiCode?.substringAfter("-")
                }

                // The last or only hex part is decoded here; Character.toChars yields a surrogate
                // pair for code points above 0xFFFF.
                val char = Integer.decode("0x${emojiCode}")
                emojiUnicode += String(Character.toChars(char))

                emojis.add(EmojiItem(name = emojiName, code = emojiUnicode))
            }

            list.add(EmojiCategory(category.id, category.name, emojis))
        }

        AppLog.logTiming("Loaded emojis " , timeStart)

        return list
    }
}
