/*
 * Base class for WorkManager workers that decides between retrying and failing. The decision uses
 * the last recorded HTTP code and the run attempt count. Subclasses record a code with setHttpCode
 * and set serverUrl, then return fail() or retryOrFail(). A failure result carries the input data
 * plus the URL, the reason and the HTTP code.
 */
package io.gong.mobileapp.infra.scheduler;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.util.AppLog;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;

public abstract class AbstractWorker extends Worker {

    String serverUrl;

    /**
     * -1 means no HTTP response was recorded. It isn't in the non-retryable list, so it counts as
     * retryable.
     */
    private int httpCode = -1;
    int maxRetries;
    /**
     * Unauthorized, forbidden and not found: another attempt would get the same answer.
     */
    private static final List<Integer> nonRetryableCodes = Arrays.asList(HttpURLConnection.HTTP_UNAUTHORIZED, HttpURLConnection.HTTP_FORBIDDEN, HttpURLConnection.HTTP_NOT_FOUND);

    AbstractWorker(@NonNull Context context, @NonNull WorkerParameters params, int maxRetries) {
        super(context, params);
        this.maxRetries = maxRetries;
    }

    private Data buildFailureData(@Nullable String localFailure, @Nullable Data inputData) {
        Data.Builder builder = new Data.Builder();
        if (inputData != null) {
            // Input keys are copied first, so the three keys below override any input entries with
            // the same names.
            builder.putAll(inputData);
        }
        return builder
                .putString("DATA_KEY_SERVER_URL", serverUrl)
                .putString("DATA_KEY_LOCAL_FAILURE_CAUSE", localFailure)
                .putInt("DATA_KEY_HTTP_CODE", httpCode)
                .build();
    }

    ListenableWorker.Result retryOrFail(@Nullable Data inputData) {
        // getRunAttemptCount starts at 0. With maxRetries 3, attempts counted 0, 1 and 2 retry,
        // and count 3 fails; a non-retryable code fails at once.
        if (!isRetryable() || getRunAttemptCount() >= maxRetries) {
            final String reason = isRetryable()
                                  ? "Exceeded max retries: " + maxRetries
                                  : "Non-retryable error encountered";
            return ListenableWorker.Result.failure(buildFailureData(reason, inputData));
        }
        AppLog.debug("Has " + (maxRetries - getRunAttemptCount()) + " more attempts - retrying...");
        return ListenableWorker.Result.retry();
    }

    private boolean isRetryable() {
        return !nonRetryableCodes.contains(this.httpCode);
    }

    String formatLogMessage(String message) {
        // The attempt number is shown 1-based.
        return "[" + getId().toString() + "] Attempt " + (getRunAttemptCount() + 1) +
                (this.httpCode != -1 ? " [HTTP " + this.httpCode + "]" : "") +
                ": " + message;
    }

    ListenableWorker.Result fail() {
        return retryOrFail(null);
    }

    void setHttpCode(int httpCode) {
        this.httpCode = httpCode;
    }
}
