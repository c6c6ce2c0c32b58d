/*
 * Adapts Volley requests to OkHttp. It copies the URL, headers, method and body onto an OkHttp
 * request and runs it synchronously on the shared pinned client with the request's own timeout.
 * The status, headers and body stream are then converted back into a Volley HttpResponse. Each
 * call logs its duration along with an X-TraceId response header when one is present.
 * MockHttpStack extends this class and calls it for real http(s) URLs.
 */
package app.network;

import app.util.AppLog;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request.Builder;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import kotlin.Pair;

public class OkHttpStack extends BaseHttpStack {

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws AuthFailureError, SSLPeerUnverifiedException, IOException {
        Builder okHttpRequestBuilder = new Builder();

        okHttpRequestBuilder.url(request.getUrl());

        Map<String, String> headers = request.getHeaders();
        // Request headers go first and additionalHeaders after; addHeader appends rather than
        // replaces, so a name present in both maps is sent twice.
        for (String name : headers.keySet()) {
            String value = headers.get(name);
            if (value != null) {
                okHttpRequestBuilder.addHeader(name, value);
            }
        }

        for (String name : additionalHeaders.keySet()) {
            String value = additionalHeaders.get(name);
            if (value != null) {
                okHttpRequestBuilder.addHeader(name, value);
            }
        }

        applyMethod(okHttpRequestBuilder, request);

        OkHttpClient client = OkHttpClientInstance.getInstance().getClient();
        // newBuilder shares the base client's connection pool, pins and interceptors while
        // applying the request's timeout in milliseconds to connect, read and write alike.
        OkHttpClient clientWithRequestSpecificTimeout =
                client.newBuilder()
                        .connectTimeout(request.getTimeoutMs(), TimeUnit.MILLISECONDS)
                        .readTimeout(request.getTimeoutMs(), TimeUnit.MILLISECONDS)
                        .writeTimeout(request.getTimeoutMs(), TimeUnit.MILLISECONDS)
                        .build();
        Call okHttpCall = clientWithRequestSpecificTimeout.newCall(okHttpRequestBuilder.build());

        long startTime = System.nanoTime();

        Response okHttpResponse;

        try {
            okHttpResponse = okHttpCall.execute();
        } catch (SSLPeerUnverifiedException e) {
            AppLog.logException(e);
            throw e;
        }

        String traceId = findTraceId(okHttpResponse.headers());

        // Logs CANCELLED when Volley cancelled the request while the call ran; the call itself has
        // already completed by this point.
        AppLog.logTiming("Network request " + (request.isCanceled()
                ? "CANCELLED"
                : "completed") + (traceId != null
                ? ("(XTID: " + traceId + ")")
                : ""), startTime);

        int statusCode = okHttpResponse.code();

        ResponseBody body = okHttpResponse.body();
        InputStream bodyStream = (body == null) ? null : body.byteStream();
        // OkHttp reports -1 for an unknown length, which passes through as -1; a missing body
        // becomes length 0 with a null stream.
        int contentLength = (body == null) ? 0 : (int) body.contentLength();

        List<Header> responseHeaders = toResponseHeaders(okHttpResponse.headers());

        return new HttpResponse(statusCode, responseHeaders, contentLength, bodyStream);
    }

    private static String findTraceId(Headers headers) {
        for (Pair<? extends String, ? extends String> header : headers) {
            // Names are compared case-sensitively, so only the exact spelling X-TraceId matches.
            if (header.getFirst().equals("X-TraceId")) {
                return (String) header.getSecond();
            }
        }
        return null;
    }

    private List<Header> toResponseHeaders(Headers headers) {
        List<Header> result = new ArrayList<>();
        for (int i = 0, size = headers.size(); i < size; i++) {
            String name = headers.name(i);
            String value = headers.value(i);
            result.add(new Header(name, value));
        }
        return result;
    }

    private RequestBody createNonNullRequestBody(Request request) throws AuthFailureError {
        RequestBody body = createRequestBody(request);
        // OkHttp rejects POST, PUT and PATCH without a body, so a null Volley body becomes an
        // empty one with no content type.
        return (body != null) ? body : RequestBody.create(new byte[0], null);
    }

    private void applyMethod(Builder okHttp, Request<?> volley) throws AuthFailureError {
        switch (volley.getMethod()) {
            // With no body the builder keeps its default GET; with a body the request is sent as
            // POST.
            case -1: // deprecated GET or POST
                byte[] body = volley.getBody();
                if (null != body) {
                    okHttp.post(RequestBody.create(body, MediaType.parse(volley.getBodyContentType())));
                }
                break;
            case 0: // GET
                okHttp.get();
                break;
            case 1: // POST
                okHttp.post(createNonNullRequestBody(volley));
                break;
            case 2: // PUT
                okHttp.put(createNonNullRequestBody(volley));
                break;
            case 3: // DELETE
                // DELETE accepts a null body, so the plain createRequestBody result is passed on.
                okHttp.delete(createRequestBody(volley));
                break;
            case 4: // HEAD
                okHttp.head();
                break;
            case 5: // OPTIONS
                okHttp.method("OPTIONS", null);
                break;
            case 6: // TRACE
                okHttp.method("TRACE", null);
                break;
            case 7: // PATCH
                okHttp.patch(createNonNullRequestBody(volley));
                break;
            default:
                throw new IllegalStateException("Unknown method type.");
        }
    }

    private RequestBody createRequestBody(Request request) throws AuthFailureError {
        byte[] body = request.getBody();

        if (null == body) {
            return null;
        } else {
            return RequestBody.create(body, MediaType.parse(request.getBodyContentType()));
        }
    }

}
