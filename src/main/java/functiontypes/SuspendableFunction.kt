/*
 * Joins Callable and Function for result R, redeclaring the inherited isSuspend flag.
 */
package functiontypes

public interface SuspendableFunction<out R>: Callable<R>, Function<R> {
    override val isSuspend: Boolean
}
