/*
 * Sends a prepared JSON text to the app's server and hands back the answer as a plain String.
 * Volley's StringRequest parses the response, while this class adds the session headers from
 * AppModel, the JSON content type and the UTF-8 body. Unlike BaseRequest, it sets no tag and wraps
 * nothing in CachedResult.
 */
package requests;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import app.network.AuthRetryPolicy;

import io.gong.mobileapp.AppModel;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A request to the app's server that sends a prepared JSON text and hands back the answer as
 * text (used by the background writes).
 */
public class StringBodyRequest extends StringRequest {

    private final String body;

    public StringBodyRequest(int method, String url, String body, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.body = body;
        // Same retry settings as BaseRequest: Volley's default timeout, retry count and backoff,
        // under AuthRetryPolicy.
        setRetryPolicy(new AuthRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return AppModel.getInstance().getHeaders();
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // A null body sends no body at all.
        return body == null ? null : body.getBytes(StandardCharsets.UTF_8);
    }
}
