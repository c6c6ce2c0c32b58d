package app.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Listener and error listener of one request. A request served from the cache first and then from
 * the server calls onSuccess twice, the first time with cached set.
 */
public abstract class ApiCallback<T> implements Response.Listener<T>, Response.ErrorListener {

    /**
     * HTTP status of the last answer: 200 after a success, the error's status after a failure, or
     * -1 when the failure carried no response.
     */
    protected int statusCode;

    /**
     * The tag of the request this callback listens to, set by the request.
     */
    protected String requestTag;

    private VolleyError lastError;
    private boolean cachedResultDelivered;

    protected abstract void onSuccess(T result, boolean cached);

    /**
     * @param cachedResultDelivered a cached result already reached onSuccess for this request
     * @param isAuthError           the server refused the session (401) after any token refresh
     */
    protected abstract void onError(VolleyError error, boolean cachedResultDelivered, boolean isAuthError);

    @Override
    public void onResponse(T response) {
        boolean cached = response instanceof CachedResult && ((CachedResult<?>) response).isCached();
        if (cached) {
            cachedResultDelivered = true;
        }
        statusCode = HttpURLConnection.HTTP_OK;
        onSuccess(response, cached);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        lastError = error;
        statusCode = ErrorUtils.getStatusCode(error);
        onError(error, cachedResultDelivered, ErrorUtils.isAuthError(error));
    }

    public void setRequestTag(String requestTag) {
        this.requestTag = requestTag;
    }

    /**
     * The body of the last error response as text, or null.
     */
    public String getResponseBody() {
        if (lastError == null || lastError.networkResponse == null || lastError.networkResponse.data == null) {
            return null;
        }
        return new String(lastError.networkResponse.data, StandardCharsets.UTF_8);
    }

    /**
     * Describes the last error, or null before any.
     */
    public String getErrorMessage() {
        return lastError != null ? getErrorMessage(lastError) : null;
    }

    /**
     * The error's class and message, with the HTTP status and body when a response came back.
     */
    public static String getErrorMessage(VolleyError error) {
        StringBuilder message = new StringBuilder(error.getClass().getSimpleName());
        if (error.getMessage() != null) {
            message.append(": ").append(error.getMessage());
        }
        NetworkResponse response = error.networkResponse;
        if (response != null) {
            message.append(" (HTTP ").append(response.statusCode).append(')');
            if (response.data != null && response.data.length > 0) {
                message.append(' ').append(new String(response.data, StandardCharsets.UTF_8));
            }
        }
        return message.toString();
    }
}
