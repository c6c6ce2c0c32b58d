/*
 * Serves any non-http(s) URL from a file of the same name in the app's private files directory.
 * Every http(s) URL goes through ErrorUtils.checkNetworkState and then the OkHttp-based parent
 * stack. A file response always carries status 200 and a JSON content type. A file that cannot be
 * opened yields an empty 404 instead of an exception.
 */
package app.network;

import android.content.Context;
import android.text.TextUtils;

import app.util.AppLog;
import app.util.AppUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;

public class MockHttpStack extends OkHttpStack {

    private final Context context;

    MockHttpStack(Context context) {
        this.context = context;
    }

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws AuthFailureError, SSLPeerUnverifiedException, IOException {
        // Checked first so an empty URL fails as AuthFailureError before either path runs.
        if (TextUtils.isEmpty(request.getUrl())) {
            throw new AuthFailureError("Network request contains empty url");
        }

        if (isMockRequest(request)) {
            AppLog.debug("Handling request as mock request since url = " + request.getUrl());

            return createFileResponse(request);
        } else {
            ErrorUtils.checkNetworkState(context);
            AppLog.debug(request.getUrl());

            return super.executeRequest(request, additionalHeaders);
        }
    }

    private HttpResponse createFileResponse(Request<?> request) {
        final FileInputStream inputStream = openMockFile(request);
        if (inputStream != null) {
            final List<Header> headers = Collections.singletonList(new Header("Content-Type", "application/json; charset=utf-8"));

            // Read via File.length on the same name inside getFilesDir, which is the directory
            // openFileInput reads from.
            final long contentLenght = getMockFileLength(request);
            final int statusCode = HttpURLConnection.HTTP_OK;

            return new HttpResponse(statusCode, headers, (int) contentLenght, inputStream);
        } else {
            final int statusCode = HttpURLConnection.HTTP_NOT_FOUND;
            return new HttpResponse(statusCode, new ArrayList<>());
        }
    }

    private FileInputStream openMockFile(Request<?> request) {
        try {
            // The URL string is used directly as the file name; a missing file throws
            // FileNotFoundException, an IOException, so null comes back and the caller answers
            // 404.
            return context.openFileInput(request.getUrl());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private long getMockFileLength(Request<?> request) {
        return new File(context.getFilesDir(), request.getUrl()).length();
    }

    // Anything that is not an http(s) url is served from a local file
    private boolean isMockRequest(Request<?> request) {
        return !AppUtils.isHttpUrl(request.getUrl());
    }

}
