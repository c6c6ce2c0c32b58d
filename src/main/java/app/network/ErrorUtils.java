package app.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import io.gong.mobileapp.infra.network.volley.ConnectionNotAllowedException;

import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Classifies request failures, waits on requests from worker threads, and checks whether the
 * network may be used.
 */
public final class ErrorUtils {

    private ErrorUtils() {
    }

    /**
     * Blocks the calling (worker) thread until the request delivers to the future, and returns the
     * result or throws the request's VolleyError. Interrupting the thread cancels the request.
     */
    public static <T> T awaitResponse(RequestFuture<T> future, Request<?> request) throws VolleyError {
        future.setRequest(request);
        try {
            return future.get();
        } catch (InterruptedException e) {
            future.cancel(true);
            Thread.currentThread().interrupt();
            throw new VolleyError("Interrupted while waiting for " + request.getUrl(), e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof VolleyError) {
                throw (VolleyError) cause;
            }
            throw new VolleyError(cause);
        }
    }

    /**
     * awaitResponse on the executor, as a future that fails with the VolleyError.
     */
    public static <T> ListenableFuture<T> executeWithListener(RequestFuture<T> future, Request<?> request, ListeningExecutorService executor) {
        return executor.submit(() -> awaitResponse(future, request));
    }

    /**
     * "cache" or "server", for logs.
     */
    public static String getSource(CachedResult<?> result) {
        return result.isCached() ? "cache" : "server";
    }

    /**
     * Throws when there is no connection, or when the connection is roaming or metered while
     * RequestManager does not allow that.
     */
    public static void checkNetworkState(Context context) throws ConnectionNotAllowedException {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        if (info == null || !info.isConnected()) {
            throw new ConnectionNotAllowedException("No network connection");
        }
        if (info.isRoaming() && !RequestManager.INSTANCE.isAllowedOverRoaming()) {
            throw new ConnectionNotAllowedException("Network requests are not allowed while roaming");
        }
        if (cm.isActiveNetworkMetered() && !RequestManager.INSTANCE.isAllowedOverMobileData()) {
            throw new ConnectionNotAllowedException("Network requests are not allowed over mobile data");
        }
    }

    /**
     * The HTTP status of the error's response, or -1 when there was none.
     */
    public static int getStatusCode(VolleyError error) {
        return (error != null && error.networkResponse != null) ? error.networkResponse.statusCode : -1;
    }

    /**
     * No connection, a lost or refused connection, or a timeout: worth trying again later.
     */
    public static boolean isNetworkError(Throwable throwable) {
        Throwable t = unwrap(throwable);
        return t instanceof NetworkError || t instanceof TimeoutError
                || t instanceof ConnectionNotAllowedException || t instanceof SocketException
                || t instanceof SocketTimeoutException || t instanceof UnknownHostException;
    }

    public static boolean isRetryableError(VolleyError error) {
        return isNetworkError(error);
    }

    public static boolean isUnauthorizedError(Throwable throwable) {
        Throwable t = unwrap(throwable);
        return t instanceof VolleyError && getStatusCode((VolleyError) t) == HttpURLConnection.HTTP_UNAUTHORIZED;
    }

    public static boolean isAuthError(VolleyError error) {
        return isUnauthorizedError(error);
    }

    public static boolean isForbidden(VolleyError error) {
        return getStatusCode(error) == HttpURLConnection.HTTP_FORBIDDEN;
    }

    public static boolean isPermissionError(VolleyError error) {
        return isForbidden(error);
    }

    public static boolean isCancellationError(Throwable throwable) {
        Throwable t = unwrap(throwable);
        return t instanceof CancellationException || t instanceof InterruptedException;
    }

    /**
     * Looks through wrapping RuntimeExceptions and ExecutionExceptions to the first VolleyError,
     * or to the innermost cause.
     */
    private static Throwable unwrap(Throwable throwable) {
        Throwable t = throwable;
        while (t != null && !(t instanceof VolleyError) && t.getCause() != null && t.getCause() != t) {
            t = t.getCause();
        }
        return t;
    }
}
