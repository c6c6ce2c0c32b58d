package arithmetic

/**
 * A sequence of Ints from first to last, advancing by step (negative for a descending one).
 */
interface Progression {

    val first: Int

    val last: Int

    val step: Int
}
