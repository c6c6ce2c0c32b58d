/*
 * Adds a setter to a readable suspendable property; the setter accepts a V and returns Unit.
 */
package functiontypes

public interface SuspendableMutableProperty<V> : SuspendableReadOnlyProperty<V>, SuspendableProperty<V> {
    public val setter: SuspendableSetter<V>

    public interface SuspendableSetter<in V> : SuspendableAction<V>, (V) -> Unit
}
