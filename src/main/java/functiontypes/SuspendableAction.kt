/*
 * Declares a suspendable function type whose result type is fixed to Unit.
 */
package functiontypes

public interface SuspendableAction<in V> : SuspendableFunction<Unit>
