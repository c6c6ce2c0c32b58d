/*
 * A closed range contract: two inclusive bounds plus an emptiness test.
 */
package arithmetic

interface Range2<T : Comparable<T>> {

    val start: T

    val endInclusive: T

    fun isEmpty(): Boolean
}
