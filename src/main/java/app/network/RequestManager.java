/*
 * Single app-wide holder of three lazily created and started Volley queues: a disk-cached queue,
 * an uncached main queue and an uncached queue for token-refresh requests. enqueueRequest routes
 * each request by CachePolicy, and the cache helpers all work on the cached queue's disk cache.
 * The main and refresh queues report queued and finished events to one optional RequestListener.
 * Every queue sends its traffic through MockHttpStack, so non-http URLs are served from local
 * files on all of them.
 */
package app.network;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.NoCache;
import com.segment.analytics.internal.Utils;

import java.io.File;


public enum RequestManager implements RequestQueue.RequestEventListener {
    INSTANCE;

    private static final String DEFAULT_CACHE_DIR = "volley";
    /**
     * 50 MiB limit for the disk cache in the volley folder under the app cache dir; only the
     * cached queue has one.
     */
    private static final int MAX_CACHE_SIZE_BYTES = 50 * 1024 * 1024;
    private static final int REQUEST_QUEUE_THREAD_POOL_SIZE = 4;
    private static final int CACHED_REQUEST_QUEUE_THREAD_POOL_SIZE = 4;

    private static final boolean DEBUG_VOLLEY = false;

    /**
     * Both default to true and are only stored and returned by this class.
     */
    private boolean mAllowedOverRoaming;
    private boolean mAllowedOverMobileData;

    private RequestQueue mRequestQueue;
    private RequestQueue mCachedRequestQueue;
    private RequestQueue mRefreshTokenRequestQueue;

    private RequestListener mRequestListener;

    public interface RequestListener {
        void onRequestQueued();

        void onRequestFinished();
    }

    RequestManager() {
        mAllowedOverRoaming = true;
        mAllowedOverMobileData = true;
    }

    /**
     * Both branches use the same pool of 4 network threads; only the cache differs.
     */
    private synchronized RequestQueue createQueue(Context context, boolean withCache) {

        RequestQueue queue;
        if (withCache) {
            File cacheDir = new File(context.getCacheDir(), DEFAULT_CACHE_DIR);
            DiskBasedCache cache = new DiskBasedCache(cacheDir, MAX_CACHE_SIZE_BYTES);
            queue = new RequestQueue(cache, createNetwork(context), REQUEST_QUEUE_THREAD_POOL_SIZE);
        } else {
            NoCache cache = new NoCache();
            queue = new RequestQueue(cache, createNetwork(context), REQUEST_QUEUE_THREAD_POOL_SIZE);
        }

        return queue;
    }

    private synchronized RequestQueue getCachedQueue(Context context) {
        if (mCachedRequestQueue == null) {
            mCachedRequestQueue = createQueue(context, true);
            mCachedRequestQueue.start();
        }

        return mCachedRequestQueue;
    }

    private synchronized RequestQueue getRefreshTokenQueue(Context context) {
        if (mRefreshTokenRequestQueue == null) {
            mRefreshTokenRequestQueue = createQueue(context, false);
            mRefreshTokenRequestQueue.start();
            // The cached queue gets no event listener, so its requests never reach
            // RequestListener.
            mRefreshTokenRequestQueue.addRequestEventListener(this);
        }

        return mRefreshTokenRequestQueue;
    }

    private synchronized RequestQueue getRequestQueue(Context context) {
        if (mRequestQueue == null) {
            mRequestQueue = createQueue(context, false);
            mRequestQueue.start();
            mRequestQueue.addRequestEventListener(this);
        }

        return mRequestQueue;
    }

    /**
     * The refresh-token queue is left alone here, and this call creates and starts the cached and
     * main queues if they do not exist yet.
     */
    public void cancelRequests(Context context, RequestQueue.RequestFilter filter) {
        getCachedQueue(context).cancelAll(filter);
        getRequestQueue(context).cancelAll(filter);
    }

    public void clearCache(Context context) {
        getCachedQueue(context).getCache().clear();
    }

    public <T> Request<T> enqueueRequest(Context context, Request<T> request) {
        return enqueueRequest(context, request, CachePolicy.CACHE_IF_NEEDED);
    }

    public <T> Cache.Entry getCachedRequest(Context context, Request<T> request) {
        return getCachedQueue(context).getCache().get(request.getCacheKey());
    }

    @Override
    public void onRequestEvent(Request<?> request, int event) {
        // Read once into a local so a concurrent setRequestListener(null) between the check and
        // the call cannot lead to a call on null.
        RequestListener listener = mRequestListener;
        if (listener != null) {
            // Volley numbers its events; only 0 (queued) and 5 (finished) are forwarded, and all
            // others are ignored.
            switch (event) {
                case 0: // request queued
                    listener.onRequestQueued();
                    break;

                case 5: // request finished
                    listener.onRequestFinished();
                    break;
            }
        }
    }

    public <T> Request<T> enqueueRequest(Context context, Request<T> request, CachePolicy policy) {
        switch (policy) {
            case NO_CACHE:
                return getRequestQueue(context).add(request);

            case CACHE_FIRST:
                return getCachedQueue(context).add(request);

            case CACHE_IF_NEEDED:
            default:
                // When online the request skips the disk cache; offline it goes to the cached
                // queue, which looks in its disk cache first.
                return (Utils.isConnected(context)
                        ? getRequestQueue(context)
                        : getCachedQueue(context)).add(request);
        }
    }

    private Network createNetwork(Context context) {
        return new BasicNetwork(new MockHttpStack(context.getApplicationContext()));
    }

    public <T> void clearRequestCache(Context context, Request<T> request) {
        getCachedQueue(context).getCache().remove(request.getCacheKey());
    }

    public <T> Request<T> enqueueRefreshTokenRequest(Context context, Request<T> request) {
        return getRefreshTokenQueue(context).add(request);
    }

    public boolean isAllowedOverMobileData() {
        return mAllowedOverMobileData;
    }

    public boolean isAllowedOverRoaming() {
        return mAllowedOverRoaming;
    }

    public <T> boolean isRequestAvailableInCache(Context context, Request<T> request) {
        // True for any stored entry; the entry's expiry is not checked.
        return (getCachedRequest(context, request) != null);
    }

    public void setAllowedOverMobileData(boolean allowedOverMobileData) {
        mAllowedOverMobileData = allowedOverMobileData;
    }

    public void setAllowedOverRoaming(boolean allowedOverRoaming) {
        mAllowedOverRoaming = allowedOverRoaming;
    }

    public void setRequestListener(RequestListener requestListener) {
        this.mRequestListener = requestListener;
    }

}
