package app.network;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;

import app.server.api.ServerApi;
import app.util.AppLog;

import java.net.HttpURLConnection;

/**
 * A 401 response, while a retry remains, starts an access-token refresh through ServerApi; once the
 * retries run out the 401 is passed on. Any other error, including one that has no response, goes
 * to the inherited handling.
 */
public class AuthRetryPolicy extends DefaultRetryPolicy {
    @Override
    public void retry(VolleyError error) throws VolleyError {
        NetworkResponse response = error.networkResponse;
        if (response != null && response.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            super.retry(error);
            AppLog.debug("AuthRetryPolicy detected unauthorized response from server - attempting to refresh access token...");
            RequestFuture refreshResponseHandler = RequestFuture.newFuture();
            ErrorUtils.awaitResponse(refreshResponseHandler,
                    ServerApi.getInstance().refreshAccessToken(refreshResponseHandler, refreshResponseHandler));
        } else {
            super.retry(error);
        }
    }

    public AuthRetryPolicy(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
        super(initialTimeoutMs, maxNumRetries, backoffMultiplier);
    }
}
