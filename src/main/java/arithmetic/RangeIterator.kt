/*
 * Steps an Int from start toward end by step and returns end as the final element, after which
 * hasNext is false.
 */
package arithmetic

import java.util.NoSuchElementException

internal class RangeIterator(start: Int, private val end: Int, private val step: Int) : IntIterator() {

    private var hasNextElement = if (step > 0) start <= end else start >= end
    /**
     * For an empty range nextValue is end, so nextInt takes the end branch and throws.
     */
    private var nextValue = if (hasNextElement) start else end;

    override fun hasNext() = hasNextElement

    override fun nextInt(): Int {
        val result = nextValue
        if (result == end) {
            if (!hasNextElement) throw NoSuchElementException()
            hasNextElement = false
        } else {
            nextValue += step
        }
        return result
    }

}
