/*
 * Runs one queued Volley request inside a WorkManager job and turns its outcome into a WorkManager
 * result. WorkScheduler.enqueueVolleyRequest stores the method, the URL and a Deflate plus Base64
 * body. doWork() restores that body, enqueues a StringBodyRequest on RequestManager and blocks on
 * a RequestFuture until either the response or a VolleyError arrives. On success it returns the
 * response string as output. Errors that ErrorUtils deems retryable are retried directly, and the
 * rest go through retryOrFail(). Requests tagged listen_later also send a completed or failed
 * analytics event.
 */
package io.gong.mobileapp.infra.scheduler;

import android.content.Context;
import android.net.UrlQuerySanitizer;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.android.volley.VolleyError;

import app.analytics2.AnalyticsManager;
import app.analytics2.DownloadProperty;
import app.analytics2.ListenLaterEvent;
import app.network.ApiCallback;
import app.network.CachePolicy;
import app.network.ErrorUtils;
import app.network.RequestManager;
import requests.StringBodyRequest;
import app.util.AppLog;

import com.android.volley.NetworkResponse;
import com.android.volley.toolbox.RequestFuture;

/**
 * Generic Volley request handler via WorkManager. The request is wrapped in a worker, so that a failed request
 * is retried or failed as decided by AbstractWorker.retryOrFail()
 */
public class VolleyRequestWorker extends AbstractWorker {

    /**
     * WorkScheduler.enqueueVolleyRequest writes the method and the compressed body under these
     * keys.
     */
    public static String httpMethodKey =        "DATA_KEY_HTTP_METHOD";
    public static String compressedBodyKey =    "DATA_KEY_COMPRESSED_BODY";
    /**
     * Callers reading this worker's output must use this constant, whose value differs from the
     * literal key UploadFileWorker uses for its server response.
     */
    public static String DATA_KEY_SERVER_RESPONSE = "DATA_KEY_RESPONSE_JSON";

    private final int httpMethod;
    private final String compressedBody;

    public VolleyRequestWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams, 10);

        // Falls back to 1 when no method was stored.
        httpMethod = workerParams.getInputData().getInt(httpMethodKey, 1);
        serverUrl = workerParams.getInputData().getString("DATA_KEY_SERVER_URL");
        // This is null when the request was enqueued without a body.
        compressedBody = workerParams.getInputData().getString(compressedBodyKey);
    }

    private void reportListenLaterResult(boolean isSuccess) {

        // Send listen later Analytics if needed
        if (getTags().contains("listen_later")) {

            UrlQuerySanitizer urlQuerySanitizer = new UrlQuerySanitizer(serverUrl);

            // parseBoolean is true only for "true", ignoring case, so a missing mark parameter
            // counts as a remove.
            boolean isMark = Boolean.parseBoolean(urlQuerySanitizer.getValue("mark"));
            // Long.valueOf throws NumberFormatException when call-id is absent or not a number.
            // This is only reached when getTags() contains listen_later.
            long callId = Long.valueOf(urlQuerySanitizer.getValue("call-id"));

            // For example, a URL with mark=true&call-id=42 tracks a completed event with ADD and
            // call id 42 when the request succeeds.
            AnalyticsManager.getInstance().trackEventWithTwoParams(isSuccess ? ListenLaterEvent.LISTEN_LATER_SERVER_REQUEST_COMPLETED :
                                                                               ListenLaterEvent.LISTEN_LATER_SERVER_REQUEST_FAILED,
                                                                   DownloadProperty.ACTION,
                                                                   isMark ? DownloadProperty.ADD : DownloadProperty.REMOVE,
                                                                   DownloadProperty.CALL_ID,
                                                                   callId);
        }
    }

    @Override
    public ListenableWorker.Result doWork() {

        String requestBody = null;

        if (compressedBody != null) {

            requestBody = WorkScheduler.decompressBody(compressedBody);

            if (requestBody == null) {
                AppLog.error("Failed to decompress request body - aborting volley request...");
                // decompressBody returns null only on a DataFormatException, so a corrupt stored
                // body ends the work without retry, and observeWorkResult logs this cause.
                return ListenableWorker.Result.failure(new Data.Builder().putString("DATA_KEY_REMOTE_FAILURE_CAUSE", "Failed to decompress request body. compressed body size = " + compressedBody.length()).build());
            }

        } else if (httpMethod == 2) {

            // Without a body, a request of method 2 (PUT) still gets a non-null placeholder body
            requestBody = "NON-EMPTY";
        }

        // One object serves as both success and error listener, so awaitResponse receives either
        // the string or the VolleyError.
        RequestFuture<String> jsonObjectRequestListener = RequestFuture.newFuture();
        StringBodyRequest jsonObjectRequest = new StringBodyRequest(httpMethod, serverUrl,
                                                      requestBody,
                                                      jsonObjectRequestListener,
                                                      jsonObjectRequestListener);

        // The request is enqueued before awaitResponse, which waits on the same future that both
        // of its listeners complete.
        RequestManager.INSTANCE.enqueueRequest(getApplicationContext(), jsonObjectRequest, CachePolicy.NO_CACHE);

        try {

            String response = (String) ErrorUtils.awaitResponse(jsonObjectRequestListener, jsonObjectRequest);
            AppLog.debug(formatLogMessage("Request completed successfully"));

            // Analytics is sent before the output is built, so a response that is too large still
            // counts as completed.
            reportListenLaterResult(true);

            try {
                // build() throws IllegalStateException when the response string is over
                // WorkManager's output size limit.
                return ListenableWorker.Result.success(new Data.Builder().putString(DATA_KEY_SERVER_RESPONSE, response).build());
            } catch (IllegalStateException e) {
                AppLog.error(formatLogMessage("Response exceeds output data size limit - completing without response data"));
                return ListenableWorker.Result.success();
            }

        } catch (VolleyError error) {

            reportListenLaterResult(false);

            NetworkResponse errorResponse = error.networkResponse;

            // Only errors that carry a server response have a status code; the others leave the
            // HTTP code unset.
            if (errorResponse != null) setHttpCode(errorResponse.statusCode);

            String errorMsg = formatLogMessage("VolleyRequestWorker - request failed: " + ApiCallback.getErrorMessage(error) + ". url = " + serverUrl);
            AppLog.error(errorMsg);

            // Retryable errors return retry() directly and skip retryOrFail(); maxRetries is
            // raised by one before returning.
            if (ErrorUtils.isRetryableError(error)) {
                maxRetries += 1;
                return ListenableWorker.Result.retry();
            }

            AppLog.logException(new RuntimeException(formatLogMessage(errorMsg), error));

            // Non-retryable errors leave the choice between retry and failure to retryOrFail(),
            // passing the cause along for the failure output.
            return retryOrFail(new Data.Builder().putString("DATA_KEY_REMOTE_FAILURE_CAUSE", errorMsg).build());
        }
    }
}
