/*
 * Works out emptiness from lessThanOrEqual: empty unless start ≤ endInclusive.
 */
package arithmetic

interface OrderedRange<T : Comparable<T>> : Range2<T> {

    fun lessThanOrEqual(a: T, b: T): Boolean

    override fun isEmpty(): Boolean {
        return !lessThanOrEqual(start, endInclusive)
    }
}
