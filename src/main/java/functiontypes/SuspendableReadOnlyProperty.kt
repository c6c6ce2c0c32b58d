/*
 * Describes a suspendable property that can be read through get, by being invoked with no
 * arguments, or through its getter, and that exposes a delegate.
 */
package functiontypes

public interface SuspendableReadOnlyProperty<out V> : SuspendableProperty<V>, () -> V {
    public fun get(): V

    public val delegate: Any?
    public val getter: SuspendableGetter<V>

    public interface SuspendableGetter<out V> : SuspendableProperty.Accessor<V>, () -> V
}
