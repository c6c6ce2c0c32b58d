/*
 * Immutable holder pairing a value with whether it came from cache and a timestamp; toString
 * appends a cache marker for cached values.
 */
package app.network;

public class CachedResult<T> {
    private final T value;
    private final boolean cached;
    private final long timestamp;

    public CachedResult(T value, boolean cached, long timestamp) {
        this.value = value;
        this.cached = cached;
        this.timestamp = timestamp;
    }

    public T getValue() {
        return value;
    }

    public boolean isCached() {
        return cached;
    }

    @Override
    public String toString() {
        return value.toString() + (cached ? " [cache]" : "");
    }
}
