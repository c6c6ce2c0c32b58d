/*
 * Declares a three-argument function type that is called with ordinary call syntax.
 */
package app.function

interface ThreeArgFunction<in P1, in P2, in P3, out R> : Function<R> {
    operator fun invoke(p1: P1, p2: P2, p3: P3): R
}
