/*
 * An integer range with step 1 whose bounds are IntProgression's first and last, exposed through
 * Range2. Every empty range equals every other, whatever its bounds, and hashes to -1, so equals
 * and hashCode agree.
 */
package arithmetic

class IntRange(start: Int, endInclusive: Int) : IntProgression(start, endInclusive, 1), Range2<Int> {

    override val start: Int get() = first

    override val endInclusive: Int get() = last

    override fun isEmpty(): Boolean = first > last

    override fun equals(other: Any?): Boolean {
        return other is IntRange && (isEmpty() && other.isEmpty() ||
                this.first == other.first && this.last == other.last)
    }

    override fun hashCode(): Int {
        return if (isEmpty()) -1 else (31 * first + last)
    }

    override fun toString(): String = "$first..$last"

    operator fun contains(value: Int): Boolean = first <= value && value <= last

    companion object {

        /**
         * Empty because first 1 is greater than last 0.
         */
        val EMPTY = IntRange(1, 0)

    }

}
