/*
 * Brings local offline storage in line with the server's listen-later list. It fetches the list,
 * then enqueues an audio download for each call that is neither stored internally nor already
 * downloading. Next it cancels download work whose call id is no longer in the list. Last it
 * deletes media files that match no listed call or whose name yields no call id, clearing each
 * one's cached call details. Only a failed list fetch makes the result failure.
 */
package io.gong.mobileapp.infra.scheduler;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.network.CachedResult;
import app.network.ErrorUtils;
import app.network.RequestManager;
import app.server.api.ServerApi;
import app.util.AppLog;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import download.CallDownloadManager;

import zalreto.CallItem;
import zalreto.MediaType;

import com.android.volley.toolbox.RequestFuture;

import storage.CallFileStorage;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.File;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class OfflineSyncWorker extends Worker {
    public static String triggerKey = "DATA_KEY_TRIGGER";

    /**
     * Used only in the start log message.
     */
    private String trigger;

    public OfflineSyncWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        trigger = params.getInputData().getString(triggerKey);
    }

    private static boolean hasCallId(long callId, CallItem other) {
        return other.getId() == callId;
    }

    private static boolean matchesFileCallId(long callId, CallItem other) {
        return other.getId() == callId;
    }

    /**
     * The first tag that parses as a long is taken as the call id, whose download work
     * WorkScheduler.cancelCallDownload cancels. Work without such a tag is logged and kept.
     */
    private void cancelStaleWork(List<CallItem> items, WorkInfo workInfo) {
        // Download work carries a numeric tag with its call id besides non-numeric tags such as
        // "download_call"; the first numeric tag is taken.
        Optional<String> callId = workInfo.getTags().stream().filter(OfflineSyncWorker::isLongNumber).findFirst();
        long id = callId.map(Long::parseLong).orElse(-1L);
        if (id != -1) {
            // check if call exists in server result
            if (items.stream().noneMatch(item -> hasCallId(id, item))) {
                // this work is irrelevant - cancel
                AppLog.debug("Cancelling work for a listen later call that no longer exists..." + workInfo);
                WorkScheduler.cancelCallDownload(getApplicationContext(), id);
            }
        } else {
            AppLog.error("Failed to get call id tag for workInfo: " + workInfo);
        }
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        AppLog.debug("Starting offline sync (triggered by " + trigger + ")...");

        RequestFuture<CachedResult<List<CallItem>>> listener = RequestFuture.newFuture();
        // Enqueued without a cache policy argument.
        Request request = ServerApi.getInstance().getListenLaterItems(listener, listener);
        // get the call item from server
        RequestManager.INSTANCE.enqueueRequest(getApplicationContext(), request);

        List<CallItem> items;
        try {

            long ts = System.nanoTime();
            final CachedResult<List<CallItem>> callItemsCahcedResult = ErrorUtils.awaitResponse(listener, request);
            items = callItemsCahcedResult.getValue();
            AppLog.logTiming("Got " + items.size() + " listen later calls from server", ts);

            // Counted so the log can report how many downloads were started.
            int inStorage = 0, downloading = 0;
            for (CallItem item : items) {
                long callId = item.getId();
                if (CallFileStorage.getInternalFile(getApplicationContext(), callId, MediaType.AUDIO).exists()) {
                    ++inStorage;
                    continue;
                } else if (CallDownloadManager.getInstance().isDownloading(callId, MediaType.AUDIO)) {
                    ++downloading;
                    continue;
                }
                // start download
                WorkScheduler.enqueueDownloadCall(getApplicationContext(), callId, MediaType.AUDIO);
            }
            // Example: 10 items, 4 stored and 2 downloading gives 4 downloads started.
            AppLog.debug("Download started for " + (items.size() - (inStorage + downloading)) + " calls (" + inStorage + " calls already exists, " + downloading + " calls are being downloaded)");
        } catch (VolleyError error) {
            AppLog.logException(error);
            return ListenableWorker.Result.failure();
        }

        // cancel irrelevant works
        Future<List<WorkInfo>> workInfos = WorkManager.getInstance(getApplicationContext()).getWorkInfosByTag("download_call");
        try {
            // get() blocks until WorkManager answers; on failure no stale work is cancelled, and
            // the sync continues.
            workInfos.get().stream().forEach(w -> cancelStaleWork(items, w));
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }

        // cleanup old files
        File[] mediaFiles = CallFileStorage.getMediaDirectory(getApplicationContext()).listFiles();
        if (mediaFiles != null) {
            for (File mediaFile : mediaFiles) {
                boolean delete;

                // The id is parsed from the file name here, not the full path.
                long callId = CallFileStorage.extractCallId(mediaFile.getName());
                if (callId != -1) {
                    boolean condition = items.stream().noneMatch(item -> matchesFileCallId(callId, item));
                    delete = condition;
                    if (delete) {
                        AppLog.debug("Found call id(" + mediaFile.getName() + ") media file with no corresponding listen later entry - deleting file...");
                    }
                } else {
                    // Files whose names don't yield a call id are deleted too.
                    delete = true;
                    AppLog.error("Failed to extract call id from file(" + mediaFile.getName() + ") - deleting file...");
                }

                if (delete) {
                    // clear cached call details
                    RequestManager.INSTANCE.clearRequestCache(getApplicationContext(), ServerApi.getInstance().getCallDetails(callId, null, null));

                    if (!mediaFile.delete()) {
                        AppLog.error("Failed to delete " + mediaFile.getPath());
                    }
                }
            }
        }

        // Success even if the stale-work lookup failed or some files couldn't be deleted.
        return ListenableWorker.Result.success();
    }

    /**
     * True only when the whole string parses as a long: "123" passes, while "download_call" and
     * values beyond the long range fail.
     */
    static boolean isLongNumber(String s) {
        try {
            Long.parseLong(s);
        } catch(NumberFormatException e) {
            return false;
        }
        // only got here if we didn't return false
        return true;
    }

}
