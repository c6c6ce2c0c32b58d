/*
 * Tracks how often each emoji is used and supplies the most used ones as the frequently used
 * category. Counts live in private SharedPreferences as one string of code=count pairs joined by
 * commas, and each public call reloads them first, rebuilding the in-memory map and list from
 * storage. Loading falls back to six default emojis, rewrites storage, then sorts by count
 * descending and keeps at most twelve.
 */
package app.reaction

import android.content.Context
import android.content.SharedPreferences

class RecentEmojiManager(private val context: Context) {

    private val preferenceName = "emoji-recent-manager"
    private val preferenceKey = "recent-emojis"
    private val maxSize = 12

    private val counts: HashMap<String, Int> = HashMap()
    private val defaultEmojis = arrayOf("\uD83D\uDE4C", "\uD83D\uDC4D", "\uD83D\uDD25", "\uD83D\uDE02", "\uD83D\uDC4F", "\uD83D\uDCAA")

    private fun getPreferences(): SharedPreferences {
        return context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
    }

    private var recentEmojis = ArrayList<EmojiItem>()


    private val categoryNames = arrayOf("Frequently Used", "Smileys & People","Animals & Nature", "Food & Drink", "Activities","Travel & Places","Objects","Symbols","Flags")

    private fun load() {

        recentEmojis.clear()

        val preferences = getPreferences()
        try {
            counts.clear()

            if (preferences.contains(preferenceKey)) {
                val existingList = preferences.getString(preferenceKey, "")
                if (existingList != null && existingList.isNotEmpty()) {
                    // Example: "A=3,B=1" gives counts A→3 and B→1; an entry without "=" or with a
                    // non-numeric count throws, and the catch below only prints it, skipping the
                    // remaining steps.
                    val split = existingList.split(",".toRegex()).toTypedArray()
                    for (item in split) {
                        val both = item.split("=".toRegex()).toTypedArray()
                        val code = both[0]
                        // Keys matching a category name are skipped, and the save below then
                        // removes them from storage.
                        if (!categoryNames.contains(code)) {
                            val count = both[1].toInt()
                            counts[both[0]] = count
                        }
                    }
                }
            }

            // Make sure we always have defaults
            if (counts.isEmpty()) {
                for (emoji in defaultEmojis) {
                    counts[emoji] = 1
                }
            }

            recentEmojis = ArrayList(counts.keys.map {
                EmojiItem(it, it)
            })

            // Saving here persists the defaults and drops any skipped entries.
            save()

            sortAndTrim()

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun save() {
        val preferences = getPreferences()
        val listBuilder = StringBuilder()
        for ((code, count) in counts) {
            if (listBuilder.isNotEmpty()) {
                listBuilder.append(",")
            }
            listBuilder.append(code).append("=").append(count)
        }
        preferences.edit().putString(preferenceKey, listBuilder.toString()).apply()
    }

    private fun sortAndTrim() {

        recentEmojis.clear()
        recentEmojis.addAll(counts.keys.map { EmojiItem(it, it) })

        // Sorts from highest to lowest count; the sort is stable, so equal counts keep the
        // HashMap's key order.
        val sorted = recentEmojis.sortedWith(Comparator { a, b ->
            compareValues(
                counts[b.code],
                counts[a.code])
        })
        recentEmojis.clear()
        recentEmojis.addAll(sorted)

        // Only the displayed list is cut to maxSize here; the stored counts are bounded only by
        // the eviction in recordUsage.
        while (recentEmojis.size > maxSize) {
            recentEmojis.removeAt(recentEmojis.size - 1)
        }
    }

    fun getFrequentlyUsedCategory(): EmojiCategory {
        load()
        return EmojiCategory("frequently", categoryNames[0], recentEmojis)
    }

    fun recordUsage(emoji: EmojiItem) {

        load()

        val currentCount = counts[emoji.code] ?: 0

        // A new emoji with the map already at maxSize evicts the last entry of the sorted list,
        // the lowest count; with 12 stored, the map is back at 12 once the new emoji is added with
        // count 1.
        if (currentCount == 0 && counts.size >= maxSize) {
            // Kick the emoji with lowest use
            val oldestCodeToDrop = recentEmojis[recentEmojis.size - 1].code
            counts.remove(oldestCodeToDrop)
            recentEmojis[recentEmojis.size - 1] = recentEmojis[recentEmojis.size - 1]
        } else if (!counts.containsKey(emoji.code)) {
            // Changes to recentEmojis here last only until the next load, which rebuilds the list
            // from counts.
            recentEmojis.add(EmojiItem(emoji.name, emoji.code))
        }

        counts[emoji.code] = currentCount + 1

        save()
    }
}
