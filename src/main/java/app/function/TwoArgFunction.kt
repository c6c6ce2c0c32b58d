/*
 * Declares a two-argument function type whose method is invoke2, so callers must name it.
 */
package app.function

interface TwoArgFunction<in P1, in P2, out R> : Function<R> {
    fun invoke2(p1: P1, p2: P2): R
}
