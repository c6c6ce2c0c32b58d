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

import zalreto.MediaType2;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import y1.b_2;
import y1.d_2;
import y1.l_2;
import y1.m_2;
import y1.t_2;
import y1.u_2;
import y1.w_2;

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
        u_2.h(context).b("download_call");
        u_2.h(context).n();
    }

    public static void cancelCallDownload(Context context, long callId) {
        // Matches the tag that enqueueDownloadCall gives each download, which is
        // String.valueOf(callId).
        u_2.h(context).a(String.valueOf(callId));
        u_2.h(context).n();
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
        // deflate is called once into this 10240-byte buffer, so at most 10240 compressed bytes
        // are kept.
        byte[] bodyCompressed = new byte[10240];

        Deflater compressor = new Deflater();
        compressor.setInput(bodyBytes);
        compressor.finish();

        // Compress
        int bodyCompressedLength = compressor.deflate(bodyCompressed);
        compressor.end();

        // Format return value as Base64 String (needed to parse on VolleyRequestWorker)
        String retVal = Base64.encodeToString(Arrays.copyOfRange(bodyCompressed, 0, bodyCompressedLength), Base64.DEFAULT);

        // 2000 bytes compressed to 500 logs 25%. An empty body divides by zero in double
        // arithmetic, giving Infinity, which logs as Integer.MAX_VALUE.
        AppLog.debug("Compressed request body from " + body.length() + " ==> " + retVal.length() + " bytes (" + (int)((bodyCompressedLength * 100.0) / bodyBytes.length) + "%)");

        return retVal;
    }

    /**
     * Network type is the only constraint these requests carry.
     */
    private static b_2 buildConstraints(l_2 networkType) {
        b_2.a_2 builder = new b_2.a_2();
        return builder.c(networkType)
                      .b();
    }

    /**
     * Returns null on DataFormatException. VolleyRequestWorker treats null as a permanent failure.
     */
    static String decompressBody(String compressedBody) {

        // The compressed body is a base64 encoded string
        byte[] bodyBytes = Base64.decode(compressedBody, Base64.DEFAULT);
        // inflate is called once into this 102400-byte buffer, so at most 102400 bytes of body are
        // returned.
        byte[] decompressedBody = new byte[102400];

        Inflater decompressor = new Inflater();
        decompressor.setInput(bodyBytes, 0, bodyBytes.length);

        try {

            int resultLength = decompressor.inflate(decompressedBody);
            decompressor.end();

            return new String(decompressedBody, 0, resultLength, Charset.defaultCharset());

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
    public static m_2 enqueueDownloadCall(Context context, long callId, MediaType2 mediaType) {

        // If download_on_cellular_data is set to true - allow for connected download, otherwise only on unmetered connection
        boolean downloadOnCellularData = AppUtils.getBooleanPreference(context, "download_on_cellular_data", true);

        // Each download is tagged with its call id, and cancelCallDownload cancels by that tag.
        m_2 downloadWorker =
                (m_2) new m_2.a_2(DownloadCallWorker.class).f(buildConstraints(downloadOnCellularData ? l_2.CONNECTED : l_2.UNMETERED))
                                                    .e(y1.a_2.EXPONENTIAL, 30000L, TimeUnit.MILLISECONDS)
                                                    .g(new Data.Builder().f(DownloadCallWorker.callIdKey, callId)
                                                                    .g(DownloadCallWorker.mediaTypeKey, mediaType.toString())
                                                                    .a())
                                                    .a(String.valueOf(callId))
                                                    .b();

        // APPEND_OR_REPLACE queues the new download after the previous one
        u_2.h(context).g("download_call", d_2.APPEND_OR_REPLACE, downloadWorker);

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
    private static w_2 enqueueWorker(Context context, Data request, Class<? extends Worker> clazz, String tag) {

        m_2.a_2 builder = new m_2.a_2(clazz)
                .f(buildConstraints(l_2.CONNECTED))
                .e(y1.a_2.EXPONENTIAL, 30000L, TimeUnit.MILLISECONDS)
                .g(request);

        // A request with a null tag gets no extra tag, so logPendingWork cannot find it.
        if (tag != null) builder.a(tag);

        m_2 workRequest = (m_2) builder.b();
        u_2.h(context).e(workRequest);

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
    public static w_2 enqueueVolleyRequest(Context context, int jsonObjectRequestMethod, String serverUrl, String requestBody, String tag) {

        Data.Builder builder = new Data.Builder();
        builder.e(VolleyRequestWorker.httpMethodKey, jsonObjectRequestMethod)
               .g("DATA_KEY_SERVER_URL", serverUrl);

        if (requestBody != null) {
            builder.g(VolleyRequestWorker.compressedBodyKey, compressBody(requestBody));
        }

        try {
            // Callers get null instead of an exception when enqueueing throws
            // IllegalArgumentException.
            return enqueueWorker(context, builder.a(), VolleyRequestWorker.class, tag);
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
        String[] keys = workManagerDataInput.r (keyName + "_KEYS");
        // Reads the parallel arrays that putParamMap writes under keyName + "_KEYS" and keyName +
        // "_VALUES"; the same index pairs a key with its value.
        String[] valus = workManagerDataInput.r(keyName + "_VALUES");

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

        builder.h(keyName + "_KEYS", keys);
        builder.h(keyName + "_VALUES", valus);
    }

    /**
     * After task state has been updated, observe state and report error if failed
     * @param context   Context to observe state in
     * @param request   WorkManager request to observe status for
     */
    private static void observeWorkResult(Context context, m_2 request) {

        LiveData<t_2> workInfo = u_2.h(context).i(request.a());
        // The observer removes itself on a terminal state. Otherwise it would stay registered
        // after the work has ended.
        workInfo.j(new Observer<t_2>() {
            @Override
            public void onChanged(t_2 status) {

                // WorkInfo may be null
                if (status != null) {

                    if (status.e() == t_2.a_2.FAILED) {
                        String localFailureCause = status.b().q("DATA_KEY_LOCAL_FAILURE_CAUSE");
                        String remoteFailureCause = status.b().q("DATA_KEY_REMOTE_FAILURE_CAUSE");
                        String serverUrl = status.b().q("DATA_KEY_SERVER_URL");

                        // Report failed work request
                        AppLog.logException(new RuntimeException("WorkInfo.FAILED: Failed to post to '" + serverUrl +
                                ", local failure: " + localFailureCause +
                                ", server failure: " + remoteFailureCause));
                    } else {
                        AppLog.debug("Worker status: " + status.e());
                    }

                    // Remove observer if task failed or finished
                    if ((status.e() == t_2.a_2.FAILED) ||
                        (status.e() == t_2.a_2.CANCELLED) ||
                        (status.e() == t_2.a_2.SUCCEEDED)) {
                            workInfo.n(this);
                    }
                }
            }
        });
    }

    public static void logPendingWork(Context context) {

        for (String tag : taskTags) {

            // future.get() below blocks once for each tag.
            Future<List<t_2>> future = u_2.h(context).k(tag);

            try {

                List<t_2> workInfos = new ArrayList<>();
                for (t_2 workInfo : future.get()) {
                    // Succeeded work is left out, so only work still pending or ended otherwise is
                    // listed.
                    if (workInfo.e() != t_2.a_2.SUCCEEDED) {
                        workInfos.add(workInfo);
                    }
                }

                if (!workInfos.isEmpty()) {
                    AppLog.debug("------------------------- " + tag + " tasks -------------------------");

                    for (t_2 workInfo : workInfos) {
                        AppLog.debug("Work id: " + workInfo.a() +
                                     ", state: " + workInfo.e() +
                                     ", run attempt: " + workInfo.d());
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

        m_2.a_2 request = new m_2.a_2(OfflineSyncWorker.class)
                                            .f(buildConstraints(l_2.CONNECTED))
                                            .e(y1.a_2.EXPONENTIAL, 30000L, TimeUnit.MILLISECONDS)
                                            .g(new Data.Builder().g(OfflineSyncWorker.triggerKey, source).a())
                                            .a("sync_offline_resources");

        // The unique name with APPEND_OR_REPLACE chains a new sync after any pending one rather
        // than running them side by side.
        u_2.h(context).g("sync_offline_resources", d_2.APPEND_OR_REPLACE, (m_2) request.b());
    }

    /**
     * This function enqueues a task that uploads a file to a given destination, subject to network connectivity
     * availability and subsequent retry flow
     */
    public static w_2 enqueueUpload(Context context, String serverUrl2, String filePath, String fileParamName, Map<String, String> params, String tag) {

        Data.Builder uploadTaskInputBuilder = new Data.Builder()
                .g("DATA_KEY_SERVER_URL", serverUrl2)
                .g("DATA_KEY_FILE_PATH", filePath)
                .g("DATA_KEY_FILE_PARAM_NAME", fileParamName);

        // params must not be null, since putParamMap sizes its arrays from it.
        putParamMap(uploadTaskInputBuilder, "DATA_KEY_PARAM_MAP", params);

        return enqueueWorker(context, uploadTaskInputBuilder.a(), UploadFileWorker.class, tag);
    }
}
