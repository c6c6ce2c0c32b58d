package io.gong.mobileapp.infra.scheduler;

import android.content.Context;
import android.util.Base64;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.Data;
import androidx.work.Worker;

import app.analytics2.AnalyticsManager;
import app.analytics2.DownloadProperty;
import app.analytics2.ListenLaterEvent;
import app.util.AppLog;
import app.util.AppUtils;

import zalreto.MediaType;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

/**
 * Builds WorkManager requests for the scheduler workers and packs their inputs into Data.
 */
public class WorkScheduler {

    /**
     * logPendingWork walks only these tags. Work under any other tag is never logged.
     */
    private static final List<String> taskTags = new ArrayList<String>() {{
       add("listen_later");
       add("request_feedback");
       add("share_call");
       add("meeting_recording");
       add("voice_comment");
       add("play_log");
       add("delete_comment");
       add("edit_comment");
       add("post_comment");
       add("download_call");
       add("logout");
       add("register_user_fcm_token");
       add("feedback_nps");
       add("post_scorecard");
    }};

    public static void cancelDownloads(Context context) {
        WorkManager.getInstance(context).cancelUniqueWork("download_call");
        WorkManager.getInstance(context).pruneWork();
    }

    public static void cancelCallDownload(Context context, long callId) {
        Future<List<WorkInfo>> queued = WorkManager.getInstance(context).getWorkInfosForUniqueWork("download_call");
        // Matches the tag that enqueueDownloadCall gives each download, which is
        // String.valueOf(callId).
        WorkManager.getInstance(context).cancelAllWorkByTag(String.valueOf(callId));
        Future<List<WorkInfo>> cancelled = WorkManager.getInstance(context).getWorkInfosForUniqueWork("download_call");
        WorkManager.getInstance(context).pruneWork();
        // Cancelling also cancels the other calls' downloads chained after this one, so those are
        // queued again with the call id and media type tags that enqueueDownloadCall gave them.
        try {
            List<WorkInfo> unfinished = queued.get().stream().filter(w -> !w.getState().isFinished()).collect(Collectors.toList());
            for (WorkInfo work : cancelled.get()) {
                if (work.getState() == WorkInfo.State.CANCELLED && !work.getTags().contains(String.valueOf(callId))
                        && unfinished.stream().anyMatch(w -> w.getId().equals(work.getId()))) {
                    enqueueDownloadCall(context, Long.parseLong(work.getTags().stream().filter(OfflineSyncWorker::isLongNumber).findFirst().get()),
                            work.getTags().contains(MediaType.VIDEO.toString()) ? MediaType.VIDEO : MediaType.AUDIO);
                }
            }
        } catch (ExecutionException | InterruptedException e) {
            AppLog.logException(e);
        }
    }

    /**
     * Compresses an input String body of Volley request to binary array, converted to Base64 String
     * @param body      JSON string containing the body of the Volley request
     * @return          Base64 compressed string
     */
    private static String compressBody(String body) {

        // Both this method and decompressBody use the default charset, so encoding and decoding
        // agree on the same device.
        byte[] bodyBytes = body.getBytes(Charset.defaultCharset());
        // deflate fills this 10240-byte buffer as many times as the body needs.
        byte[] bodyCompressed = new byte[10240];
        ByteArrayOutputStream compressedStream = new ByteArrayOutputStream();

        Deflater compressor = new Deflater();
        compressor.setInput(bodyBytes);
        compressor.finish();

        // Compress
        while (!compressor.finished()) {
            compressedStream.write(bodyCompressed, 0, compressor.deflate(bodyCompressed));
        }
        int bodyCompressedLength = compressedStream.size();
        compressor.end();

        // Format return value as Base64 String (needed to parse on VolleyRequestWorker)
        String retVal = Base64.encodeToString(compressedStream.toByteArray(), Base64.DEFAULT);

        // 2000 bytes compressed to 500 logs 25%. An empty body divides by zero in double
        // arithmetic, giving Infinity, which logs as Integer.MAX_VALUE.
        AppLog.debug("Compressed request body from " + body.length() + " ==> " + retVal.length() + " bytes (" + (int)((bodyCompressedLength * 100.0) / bodyBytes.length) + "%)");

        return retVal;
    }

    /**
     * Network type is the only constraint these requests carry.
     */
    private static Constraints buildConstraints(NetworkType networkType) {
        Constraints.Builder builder = new Constraints.Builder();
        return builder.setRequiredNetworkType(networkType)
                      .build();
    }

    /**
     * Returns null on DataFormatException. VolleyRequestWorker treats null as a permanent failure.
     */
    static String decompressBody(String compressedBody) {

        // The compressed body is a base64 encoded string
        byte[] bodyBytes = Base64.decode(compressedBody, Base64.DEFAULT);
        // inflate fills this 102400-byte buffer as many times as the body needs.
        byte[] decompressedBody = new byte[102400];
        ByteArrayOutputStream bodyStream = new ByteArrayOutputStream();

        Inflater decompressor = new Inflater();
        decompressor.setInput(bodyBytes, 0, bodyBytes.length);

        try {

            while (!decompressor.finished() && !decompressor.needsInput()) {
                bodyStream.write(decompressedBody, 0, decompressor.inflate(decompressedBody));
            }
            decompressor.end();

            return new String(bodyStream.toByteArray(), Charset.defaultCharset());

        } catch (DataFormatException e) {

            AppLog.logException(e);
            return null;
        }
    }

    /**
     * Enqueues work request to download a call from the server.
     * @see WorkScheduler#cancelDownloads
     *
     * @param context       context to start work request with
     * @param callId        call id to download
     */
    public static OneTimeWorkRequest enqueueDownloadCall(Context context, long callId, MediaType mediaType) {

        // If download_on_cellular_data is set to true - allow for connected download, otherwise only on unmetered connection
        boolean downloadOnCellularData = AppUtils.getBooleanPreference(context, "download_on_cellular_data", true);

        // Each download is tagged with its call id, and cancelCallDownload cancels by that tag, and
        // with its media type, which cancelCallDownload reads when it queues a download again.
        // The "download_call" tag lets logPendingWork and OfflineSyncWorker find it by tag.
        OneTimeWorkRequest downloadWorker =
                (OneTimeWorkRequest) new OneTimeWorkRequest.Builder(DownloadCallWorker.class).setConstraints(buildConstraints(downloadOnCellularData ? NetworkType.CONNECTED : NetworkType.UNMETERED))
                                                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30000L, TimeUnit.MILLISECONDS)
                                                    .setInputData(new Data.Builder().putLong(DownloadCallWorker.callIdKey, callId)
                                                                    .putString(DownloadCallWorker.mediaTypeKey, mediaType.toString())
                                                                    .build())
                                                    .addTag(String.valueOf(callId))
                                                    .addTag(mediaType.toString())
                                                    .addTag("download_call")
                                                    .build();

        // APPEND_OR_REPLACE queues the new download after the previous one
        WorkManager.getInstance(context).enqueueUniqueWork("download_call", ExistingWorkPolicy.APPEND_OR_REPLACE, downloadWorker);

        // Sent when the download is enqueued, not when it completes.
        AnalyticsManager.getInstance().trackEventWithTwoParams(ListenLaterEvent.LISTEN_LATER_DOWNLOAD_REQUEST_ENQUEUED,
                                                               DownloadProperty.DOWNLOAD_ON_CELLULAR, downloadOnCellularData,
                                                               DownloadProperty.CALL_ID, callId);

        return downloadWorker;
    }

    /**
     * Enqueue a generic worker class. When enqueued from the main thread, its result is observed and failures are logged
     * @param context   Context to enqueue work request from
     * @param request   WM request parameters
     * @param clazz     Worker class to enqueue
     * @param tag       Optional tag to track the request with
     */
    private static WorkRequest enqueueWorker(Context context, Data request, Class<? extends Worker> clazz, String tag) {

        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(clazz)
                .setConstraints(buildConstraints(NetworkType.CONNECTED))
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30000L, TimeUnit.MILLISECONDS)
                .setInputData(request);

        // A request with a null tag gets no extra tag, so logPendingWork cannot find it.
        if (tag != null) builder.addTag(tag);

        OneTimeWorkRequest workRequest = (OneTimeWorkRequest) builder.build();
        WorkManager.getInstance(context).enqueue(workRequest);

        // Observe the result only when enqueued from the main thread
        if (AppUtils.isMainThread()) {
            // LiveData observers must be registered on the main thread. Work enqueued from other
            // threads therefore has no failure logging.
            observeWorkResult(context, workRequest);
        }

        return workRequest;
    }

    /**
     * Enqueue generic Volley request to the HTTP queue via WorkManager
     * @param context       Context to enqueue Volley call from
     * @param jsonObjectRequestMethod One of the specified values in the Volley Methods class (i.e: Method.GET)
     * @param serverUrl     API endpoint
     * @param requestBody   Optional JSON body parameter
     */
    public static WorkRequest enqueueVolleyRequest(Context context, int jsonObjectRequestMethod, String serverUrl, String requestBody, String tag) {

        Data.Builder builder = new Data.Builder();
        builder.putInt(VolleyRequestWorker.httpMethodKey, jsonObjectRequestMethod)
               .putString("DATA_KEY_SERVER_URL", serverUrl);

        if (requestBody != null) {
            builder.putString(VolleyRequestWorker.compressedBodyKey, compressBody(requestBody));
        }

        try {
            // Callers get null instead of an exception when enqueueing throws
            // IllegalArgumentException.
            return enqueueWorker(context, builder.build(), VolleyRequestWorker.class, tag);
        } catch (IllegalArgumentException e) {
            AppLog.logException(e);
            return null;
        }
    }


    /**
     * Convert WorkManager Data parameter map passed from above to a Map of <String, String>
     * @param workManagerDataInput  Data input parsed from doWork() function of each worker
     * @param keyName               Key name to parse
     * @return  Map of arguments passed to the worker class
     */
    static Map<String, String> getParamMap(Data workManagerDataInput, String keyName) {

        // Retrieve parameters arrays for HashMap creation
        String[] keys = workManagerDataInput.getStringArray(keyName + "_KEYS");
        // Reads the parallel arrays that putParamMap writes under keyName + "_KEYS" and keyName +
        // "_VALUES"; the same index pairs a key with its value.
        String[] valus = workManagerDataInput.getStringArray(keyName + "_VALUES");

        if ((keys == null) || (valus == null)) {
            throw new IllegalArgumentException("Key and value arrays must not be null");
        }

        if (keys.length != valus.length) {
            throw new IllegalArgumentException("Key and value arrays must be the same length");
        }

        // A key that appears twice keeps its last value.
        Map<String, String> retVal = new HashMap<>();
        for (int i = 0; i < keys.length; i++)  {
            retVal.put(keys[i], valus[i]);
        }

        return retVal;
    }

    /**
     * Pairs keys and values by iteration index, so keys[i] and valus[i] always come from the same
     * entry. An empty map stores two empty arrays, which getParamMap accepts.
     */
    private static void putParamMap(Data.Builder builder, String keyName, Map<String, String> params) {

        // Store parameters arrays to WorkManager Data property
        String[] keys = new String[params.size()];
        String[] valus = new String[params.size()];

        int i = 0;
        for (Map.Entry<String, String> param : params.entrySet()) {
            keys[i] =  param.getKey();
            valus[i] = param.getValue();

            i++;
        }

        builder.putStringArray(keyName + "_KEYS", keys);
        builder.putStringArray(keyName + "_VALUES", valus);
    }

    /**
     * After task state has been updated, observe state and report error if failed
     * @param context   Context to observe state in
     * @param request   WorkManager request to observe status for
     */
    private static void observeWorkResult(Context context, OneTimeWorkRequest request) {

        LiveData<WorkInfo> workInfo = WorkManager.getInstance(context).getWorkInfoByIdLiveData(request.getId());
        // The observer removes itself on a terminal state. Otherwise it would stay registered
        // after the work has ended.
        workInfo.observeForever(new Observer<WorkInfo>() {
            @Override
            public void onChanged(WorkInfo status) {

                // WorkInfo may be null
                if (status != null) {

                    if (status.getState() == WorkInfo.State.FAILED) {
                        String localFailureCause = status.getOutputData().getString("DATA_KEY_LOCAL_FAILURE_CAUSE");
                        String remoteFailureCause = status.getOutputData().getString("DATA_KEY_REMOTE_FAILURE_CAUSE");
                        String serverUrl = status.getOutputData().getString("DATA_KEY_SERVER_URL");

                        // Report failed work request
                        AppLog.logException(new RuntimeException("WorkInfo.FAILED: Failed to post to '" + serverUrl +
                                ", local failure: " + localFailureCause +
                                ", server failure: " + remoteFailureCause));
                    } else {
                        AppLog.debug("Worker status: " + status.getState());
                    }

                    // Remove observer if task failed or finished
                    if ((status.getState() == WorkInfo.State.FAILED) ||
                        (status.getState() == WorkInfo.State.CANCELLED) ||
                        (status.getState() == WorkInfo.State.SUCCEEDED)) {
                            workInfo.removeObserver(this);
                    }
                }
            }
        });
    }

    public static void logPendingWork(Context context) {

        for (String tag : taskTags) {

            // future.get() below blocks once for each tag.
            Future<List<WorkInfo>> future = WorkManager.getInstance(context).getWorkInfosByTag(tag);

            try {

                List<WorkInfo> workInfos = new ArrayList<>();
                for (WorkInfo workInfo : future.get()) {
                    // Succeeded work is left out, so only work still pending or ended otherwise is
                    // listed.
                    if (workInfo.getState() != WorkInfo.State.SUCCEEDED) {
                        workInfos.add(workInfo);
                    }
                }

                if (!workInfos.isEmpty()) {
                    AppLog.debug("------------------------- " + tag + " tasks -------------------------");

                    for (WorkInfo workInfo : workInfos) {
                        AppLog.debug("Work id: " + workInfo.getId() +
                                     ", state: " + workInfo.getState() +
                                     ", run attempt: " + workInfo.getRunAttemptCount());
                    }
                }

            } catch (ExecutionException | InterruptedException e) {
                AppLog.logException(e);
            }
        }
    }

    /**
     * Enqueue work request to synchronize offline resources.
     *
     * @param context   Context to enqueue work request from
     * @param source    Trigger source for synchronization
     */
    public static void enqueueOfflineSync(Context context, String source) {

        OneTimeWorkRequest.Builder request = new OneTimeWorkRequest.Builder(OfflineSyncWorker.class)
                                            .setConstraints(buildConstraints(NetworkType.CONNECTED))
                                            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30000L, TimeUnit.MILLISECONDS)
                                            .setInputData(new Data.Builder().putString(OfflineSyncWorker.triggerKey, source).build())
                                            .addTag("sync_offline_resources");

        // The unique name with APPEND_OR_REPLACE chains a new sync after any pending one rather
        // than running them side by side.
        WorkManager.getInstance(context).enqueueUniqueWork("sync_offline_resources", ExistingWorkPolicy.APPEND_OR_REPLACE, (OneTimeWorkRequest) request.build());
    }

    /**
     * This function enqueues a task that uploads a file to a given destination, subject to network connectivity
     * availability and subsequent retry flow
     */
    public static WorkRequest enqueueUpload(Context context, String serverUrl2, String filePath, String fileParamName, Map<String, String> params, String tag) {

        Data.Builder uploadTaskInputBuilder = new Data.Builder()
                .putString("DATA_KEY_SERVER_URL", serverUrl2)
                .putString("DATA_KEY_FILE_PATH", filePath)
                .putString("DATA_KEY_FILE_PARAM_NAME", fileParamName);

        // params must not be null, since putParamMap sizes its arrays from it.
        putParamMap(uploadTaskInputBuilder, "DATA_KEY_PARAM_MAP", params);

        return enqueueWorker(context, uploadTaskInputBuilder.build(), UploadFileWorker.class, tag);
    }
}
