/*
 * Builds an iterable run of Ints from a start toward an end by a non-zero step. The constructor
 * fixes last to the final value that whole steps actually reach, so isEmpty and the iterator built
 * from first, last and step both stop there.
 */
package arithmetic

open class IntProgression(start: Int, endInclusive: Int, step: Int) : Progression, Iterable<Int> {

    init {
        if (step == 0) throw IllegalArgumentException("Step must be non-zero.")
        if (step == Int.MIN_VALUE) throw IllegalArgumentException("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.")
    }

    override val first: Int = start

    /**
     * The last value actually reached from start by whole steps, so the iterator can stop on it.
     */
    override val last: Int = lastElement(start, endInclusive, step)

    override val step: Int = step

    override fun iterator(): IntIterator = RangeIterator(first, last, step)

    open fun isEmpty(): Boolean = if (step > 0) first > last else first < last

    private companion object {

        /**
         * Floor modulo for a positive b, always in 0..b-1: mod(-1, 3) gives -1 + 3 = 2.
         */
        fun mod(a: Int, b: Int): Int {
            val mod = a % b
            return if (mod >= 0) mod else mod + b
        }

        /**
         * Steps back from end by the offset between end and start modulo the step: start 0, end
         * 10, step 3 gives mod(1 - 0, 3) = 1, so last is 9.
         */
        fun lastElement(start: Int, end: Int, step: Int): Int = when {
            step > 0 -> if (start >= end) end else end - mod(mod(end, step) - mod(start, step), step)
            else -> if (start <= end) end else end + mod(mod(start, -step) - mod(end, -step), -step)
        }
    }
}
