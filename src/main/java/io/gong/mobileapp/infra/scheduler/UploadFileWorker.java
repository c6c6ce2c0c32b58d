/*
 * Uploads one local file as a multipart form POST inside a WorkManager job, and sends an analytics
 * status event before the attempt, after it, and when WorkManager stops the job. The constructor
 * reads the URL, file path, file part name and extra form fields that WorkScheduler.enqueueUpload
 * stored in the input data. doWork() checks that the file exists, may refresh the access token,
 * builds and runs the request synchronously on OkHttp, and maps the outcome to success or fail().
 * The status and response fields are shared between doWork() and onStopped(), and reportStatus()
 * derives the reported value from status together with isStopped().
 */
package io.gong.mobileapp.infra.scheduler;

import android.content.Context;
import android.net.Uri;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.android.volley.VolleyError;

import app.analytics2.AnalyticsManager;
import app.analytics2.MeetingRecorderEvent;
import app.analytics2.MeetingRecorderParam;
import app.network.ApiCallback;
import app.network.ErrorUtils;
import app.network.OkHttpClientInstance;
import app.server.api.ServerApi;
import app.util.AppLog;

import io.gong.mobileapp.AppModel;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import com.android.volley.toolbox.RequestFuture;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import androidx.work.WorkManager;

public class UploadFileWorker extends AbstractWorker {

    /**
     * Only doWork() sets the status: IN_PROGRESS just before the call, then COMPLETED on a 2xx
     * response or ERROR on an IOException.
     */
    private enum UploadStatus {IN_PROGRESS, COMPLETED, CANCELLED, ERROR}

    private final String serverUrl2;
    private final String filePath;
    private final String fileParamName;
    private final Map<String, String> paramMap;

    /**
     * Null until an upload attempt begins, which reportStatus() reports as STARTED. It is volatile
     * because both onStopped() and doWork() read it through reportStatus().
     */
    private volatile UploadStatus status;

    /**
     * Holds the OkHttp response of the current attempt; it stays null if execute() throws, and the
     * final return treats that as a failure.
     */
    private volatile Response response;

    public UploadFileWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams, 10);

        serverUrl2 = workerParams.getInputData().getString("DATA_KEY_SERVER_URL");
        filePath = workerParams.getInputData().getString("DATA_KEY_FILE_PATH");
        fileParamName = workerParams.getInputData().getString("DATA_KEY_FILE_PARAM_NAME");
        // getParamMap throws IllegalArgumentException when the _KEYS or _VALUES array is missing
        // or the two lengths differ, so malformed input fails while the worker is being
        // constructed.
        paramMap = WorkScheduler.getParamMap(workerParams.getInputData(), "DATA_KEY_PARAM_MAP");

    }

    @Override
    public void onStopped() {
        AppLog.warn(formatLogMessage("Task stopped by WorkManager (Network disconnected or 10 minutes passed?)"));

        // isStopped() is true here, so reportStatus() sends STOPPED once an attempt has set
        // status; before that it still sends STARTED.
        reportStatus();
    }

    @Override
    public ListenableWorker.Result doWork() {

        // Report the analytics status before starting
        reportStatus();

        // A missing file ends the work through failure(), which does not retry, and
        // observeWorkResult logs its DATA_KEY_LOCAL_FAILURE_CAUSE when the request was observed.
        if (!new File(filePath).exists()) {

            String errorMsg = "Requested file to upload doesn't exist at " + filePath;
            AppLog.error(errorMsg);
            return ListenableWorker.Result.failure(new Data.Builder().putString("DATA_KEY_LOCAL_FAILURE_CAUSE", errorMsg).build());
        }

        // The refresh below blocks this worker thread until the server answers; a VolleyError ends
        // the run through fail() before any upload request is built.
        if (!AppModel.getInstance().isTokenExpiringSoon()) {

            try {
                AppLog.warn("Detected invalid access token before attempt to upload meeting recording - attempting to refresh access token...");

                RequestFuture future = RequestFuture.newFuture();
                // The same future is passed as both listener and error listener, so awaitResponse
                // gets either the result or the VolleyError.
                ErrorUtils.awaitResponse(future, ServerApi.getInstance().refreshAccessToken(future, future));
            } catch (VolleyError volleyError) {
                AppLog.logException(new RuntimeException("Failed to refresh access token prior to uploading meeting recording: " + ApiCallback.getErrorMessage(volleyError), volleyError));

                // Fail with retry
                return fail();
            }
        }

        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        File underlyingFile = new File(filePath);

        // The file goes out as one form part named by fileParamName and carrying the file's own
        // name; RequestBody.create reads the file when the request is written, not here.
        multipartBuilder.addFormDataPart(fileParamName, underlyingFile.getName(), RequestBody.create(underlyingFile, MultipartBody.FORM));

        // The extra fields follow the file part, in HashMap iteration order.
        for (Map.Entry<String, String> param : paramMap.entrySet()) {
            multipartBuilder.addFormDataPart(param.getKey(), param.getValue());
        }

        Request.Builder requestBuilder = new Request.Builder().url(serverUrl2).post(multipartBuilder.build());

        // The headers are taken from AppModel at build time, after the refresh step above has run.
        for (Map.Entry<String, String> header : AppModel.getInstance().getHeaders().entrySet()) requestBuilder.addHeader(header.getKey(), header.getValue());

        Data.Builder outputDataBuilder = new Data.Builder();
        Request request = requestBuilder.build();
        try {

            // Report started uploading file
            {
                AppLog.debug("Uploading file...");
                // Because IN_PROGRESS is set before execute(), an onStopped() during the transfer
                // reports STOPPED rather than STARTED.
                status = UploadStatus.IN_PROGRESS;
            }

            // execute() blocks until the response arrives or an IOException is thrown, and the
            // catch below turns that exception into ERROR.
            response = OkHttpClientInstance.getInstance().getClient().newCall(request).execute();

            if (response != null) {

                setHttpCode(response.code());

                ResponseBody responseBody = response.body();

                // string() reads the whole body into memory; an IOException thrown here also lands
                // in the catch below.
                if (responseBody != null) outputDataBuilder.putString("DATA_KEY_SERVER_RESPONSE", responseBody.string());

                // Report success if the response code is 2xx
                if (response.isSuccessful()) {

                    status = UploadStatus.COMPLETED;

                    // Integer division truncates, so a 5,000-byte file logs as 4Kb.
                    AppLog.debug(formatLogMessage("Successfully uploaded file (" + new File(filePath).length() / 1024 + "Kb)"));

                    // The task was stopped after a successful upload: cancel it so the upload isn't duplicated
                    if (isStopped()) {
                        AppLog.warn("Task was stopped after upload was successful - cancelling task to prevent upload duplication...");

                        // Cancelling its own id stops WorkManager from scheduling another run of
                        // an upload the server already accepted.
                        WorkManager.getInstance(getApplicationContext()).cancelWorkById(getId());
                    }
                }
            }

        } catch (IOException e) {

            status = UploadStatus.ERROR;

            AppLog.logException(new RuntimeException(formatLogMessage("Status = " + status.toString()), e));
        }

        // After the attempt, reportStatus() sends STOPPED, COMPLETED, or FAILED or ATTEMPT_FAILED,
        // depending on whether fail() yields a Failure.
        reportStatus();

        // A null response after an IOException and a non-2xx code both go through fail(). Only a
        // 2xx returns the server response as output, unless it is over the output data size limit.
        try {
            return (response == null || !response.isSuccessful() ? fail() : ListenableWorker.Result.success(outputDataBuilder.build()));
        } catch (IllegalStateException e) {
            AppLog.error(formatLogMessage("Response exceeds output data size limit - completing without response data"));
            // Data.Builder.build() throws IllegalStateException when the output is over
            // WorkManager's size limit, so the upload still succeeds, but without the body.
            return ListenableWorker.Result.success();
        }
    }

    /**
     * Report Analytics event according to task status
     */
    private void reportStatus() {

        // Set task status for reporting
        MeetingRecorderParam taskStatus = status == null ? MeetingRecorderParam.STARTED :
                                          (isStopped() ? MeetingRecorderParam.STOPPED :
                                          (status == UploadFileWorker.UploadStatus.COMPLETED ? MeetingRecorderParam.COMPLETED :
                                          (fail() instanceof ListenableWorker.Result.Failure ? MeetingRecorderParam.FAILED :
                                                  MeetingRecorderParam.ATTEMPT_FAILED)));

        // getQueryParameter returns null for a missing recording_id or upload_id, and that null is
        // passed to the analytics call as is.
        Uri serverUrl = Uri.parse(serverUrl2);
        String recordingId = serverUrl.getQueryParameter("recording_id");
        String uploadId = serverUrl.getQueryParameter("upload_id");

        // Report status:
        AnalyticsManager.getInstance().trackEventWithFourParams(MeetingRecorderEvent.MEETING_RECORDING_UPLOAD_STATUS,
                                                                MeetingRecorderParam.STATUS, taskStatus,
                                                                MeetingRecorderParam.RECORDING_ID, recordingId,
                                                                MeetingRecorderParam.UPLOAD_ID, uploadId,
                                                                MeetingRecorderParam.UPLOAD_SIZE_KB, String.valueOf(fileSizeKb()));
    }

    /**
     * Get uploaded file size in Kilobytes
     * @return file size in Kilobytes
     */
    private long fileSizeKb() {
        // File.length() returns 0 for a missing file, so a deleted recording reports 0; a
        // 1,500-byte file reports 1.
        return new File(filePath).length() / 1024;
    }
}
