package functiontypes

/**
 * A property whose value is read through a call that may suspend.
 */
public interface SuspendableProperty<out V> : Callable<V> {

    /**
     * A getter or setter of a property.
     */
    public interface Accessor<out V>
}
