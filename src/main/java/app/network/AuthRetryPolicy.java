package app.network;

import com.android.volley.VolleyError;

import app.server.api.ServerApi;
import app.util.AppLog;

import java.net.HttpURLConnection;

import m2.l_2;

/**
 * A 401 response starts an access-token refresh through ServerApi. Any other error, including one
 * that has no response, goes to the inherited handling.
 */
public class AuthRetryPolicy extends l2.a_2 {
    @Override
    public void a(VolleyError error) throws VolleyError {
        l2.d_2 response = error.o;
        if (response != null && response.a == HttpURLConnection.HTTP_UNAUTHORIZED) {
            AppLog.debug("AuthRetryPolicy detected unauthorized response from server - attempting to refresh access token...");
            l_2 refreshResponseHandler = l_2.e();
            ErrorUtils.waitForResponse(refreshResponseHandler,
                    ServerApi.getInstance().refreshAccessToken(refreshResponseHandler, refreshResponseHandler));
        } else {
            super.a(error);
        }
    }

    public AuthRetryPolicy(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
        super(initialTimeoutMs, maxNumRetries, backoffMultiplier);
    }
}
