package functiontypes

/**
 * Something that can be called for a result of type R: a function or a property.
 */
public interface Callable<out R> {
    /**
     * False unless an implementation says it suspends.
     */
    public val isSuspend: Boolean get() = false
}
