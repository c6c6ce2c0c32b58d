package requests;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import app.network.ApiCallback;
import app.network.AuthRetryPolicy;
import app.network.CachedResult;

import io.gong.mobileapp.AppModel;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A request to the app's server with the session headers and a JSON body, whose result says
 * whether it came from the disk cache. Responses are cached for CACHE_TTL_MS but always need a
 * refresh, so a cached queue delivers the cached result first and then the server's.
 */
public abstract class BaseRequest<T> extends Request<CachedResult<T>> {

    /**
     * Added to the headers of cached entries; its value is the time the response was received.
     */
    static final String CACHED_AT_HEADER = "X-App-Cached-At";
    private static final long CACHE_TTL_MS = TimeUnit.DAYS.toMillis(30);
    private static final String JSON_CONTENT_TYPE = "application/json; charset=utf-8";

    private final String body;
    private Response.Listener<CachedResult<T>> listener;

    protected BaseRequest(int method, String url, String body, Response.Listener<CachedResult<T>> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.body = body;
        this.listener = listener;
        setTag(getRequestTag());
        setRetryPolicy(new AuthRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        if (listener instanceof ApiCallback) {
            ((ApiCallback<?>) listener).setRequestTag(getRequestTag());
        }
    }

    /**
     * Method and URL without the query: requests to one endpoint share it, whatever their
     * parameters, so a newer one can cancel an older one.
     */
    public String getRequestTag() {
        String url = getUrl();
        int query = url.indexOf('?');
        return getMethod() + " " + (query >= 0 ? url.substring(0, query) : url);
    }

    /**
     * Turns the response text into the result.
     */
    protected abstract T parse(String json);

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return AppModel.getInstance().getHeaders();
    }

    @Override
    public String getBodyContentType() {
        return JSON_CONTENT_TYPE;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        return body == null ? null : body.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected Response<CachedResult<T>> parseNetworkResponse(NetworkResponse response) {
        String cachedAt = response.headers != null ? response.headers.get(CACHED_AT_HEADER) : null;
        boolean cached = cachedAt != null;
        long timestamp = cached ? Long.parseLong(cachedAt) : System.currentTimeMillis();
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            T value = parse(json);
            return Response.success(new CachedResult<>(value, cached, timestamp), cached ? null : createCacheEntry(response, timestamp));
        } catch (UnsupportedEncodingException | RuntimeException e) {
            return Response.error(new ParseError(e));
        }
    }

    /**
     * Null when the server forbids caching.
     */
    private static Cache.Entry createCacheEntry(NetworkResponse response, long receivedAt) {
        Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(response);
        if (entry == null) {
            return null;
        }
        entry.softTtl = receivedAt;
        entry.ttl = Math.max(entry.ttl, receivedAt + CACHE_TTL_MS);
        Map<String, String> headers = new HashMap<>();
        if (entry.responseHeaders != null) {
            headers.putAll(entry.responseHeaders);
        }
        headers.put(CACHED_AT_HEADER, String.valueOf(receivedAt));
        entry.responseHeaders = headers;
        List<Header> allHeaders = new ArrayList<>();
        if (entry.allResponseHeaders != null) {
            allHeaders.addAll(entry.allResponseHeaders);
        }
        allHeaders.add(new Header(CACHED_AT_HEADER, String.valueOf(receivedAt)));
        entry.allResponseHeaders = allHeaders;
        return entry;
    }

    @Override
    protected void deliverResponse(CachedResult<T> response) {
        Response.Listener<CachedResult<T>> listener;
        synchronized (this) {
            listener = this.listener;
        }
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        synchronized (this) {
            listener = null;
        }
    }
}
