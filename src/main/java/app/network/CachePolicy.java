/*
 * Selects which request queue RequestManager.enqueueRequest uses for a request.
 */
package app.network;

public enum CachePolicy {
    NO_CACHE,
    CACHE_FIRST,
    CACHE_IF_NEEDED
}
