/*
 * Downloads one call's media for offline listening and stores it in internal storage, reporting
 * progress to WorkManager along the way. The call id and media type come from the input data.
 * doWork first exits early when impersonating, when the call is already downloading, or when a
 * finished file is waiting in the download directory. Otherwise it fetches the call's details and
 * comments, enqueues a DownloadManager download, and polls it until it finishes. It then copies
 * the file into internal storage and removes the external copy. Most failures return success with
 * a reason in the output, so WorkManager doesn't retry them.
 */
package io.gong.mobileapp.infra.scheduler;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.Formatter;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.analytics2.AnalyticsManager;
import app.analytics2.DownloadProperty;
import app.analytics2.ListenLaterEvent;
import app.network.CachePolicy;
import app.network.CachedResult;
import app.network.ErrorUtils;
import app.network.RequestManager;
import app.server.api.ServerApi;
import app.util.AppLog;
import app.util.AppUtils;
import app.util.PreferencesCache;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import download.CallDownloadManager;
import download.DownloadHelper;
import download.DownloadStatus;

import zalreto.CallDetails;
import zalreto.MediaType;

import io.gong.mobileapp.R;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import com.android.volley.toolbox.RequestFuture;

import storage.CallFileStorage;

import work.CopyCompletionListener;
import work.WorkObserver;

public class DownloadCallWorker extends Worker {

    /**
     * Input Data keys; the scheduler must supply both.
     */
    public static String callIdKey = "DATA_KEY_CALL_ID";
    public static String mediaTypeKey = "DATA_KEY_MEDIA_TYPE";
    private final long callId;
    private final MediaType mediaType;
    private final Executor executor;
    /**
     * Set by moveToInternalStorage when the copy throws, and checked by doWork right after each
     * move.
     */
    private boolean copyFailed;

    public DownloadCallWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        // -1 when the input lacks a call id.
        callId = params.getInputData().getLong(callIdKey, -1L);
        // Enum.valueOf throws for a null or unknown name, so the worker can't be built without a
        // valid media type.
        mediaType = MediaType.valueOf(params.getInputData().getString(mediaTypeKey));
        // Runs the asynchronous copy on Android Q and later; moveToInternalStorage shuts it down
        // afterwards.
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Progress callback of the copy started by {@link #moveToInternalStorage}
     * @param srcFile Source file
     * @param downloadId download manager id
     * @param dstFile Destination file
     * @param start start time
     * @param copied Amount of bytes copied so far
     */
    private void checkCopyCompleted(File srcFile, long downloadId, File dstFile, long start, long copied) {
        // Float division avoids integer truncation: 512 of 1024 bytes gives 50. Only exactly 100
        // triggers the cleanup below.
        int percent = (int)((copied / (float) srcFile.length())*100);
        if (percent == 100) {
            AppLog.debug("Copying completed, deleting source file...");
            // A downloadId of -1 means the file was found in the download directory rather than
            // handed over by DownloadManager, so it is deleted directly. Otherwise the download
            // entry is removed through DownloadManager.
            if (downloadId != -1 ? !DownloadHelper.removeDownload(getApplicationContext(), downloadId) : !srcFile.delete()) {
                AppLog.error("Failed to delete " + srcFile + " from external storage");
            } else {
                AppLog.logTiming("Successfully moved " + dstFile.getName() + " to internal storage (" + dstFile.getPath() + ")", start);
            }
            // Wakes the worker thread waiting in moveToInternalStorage.
            AppUtils.notifyMonitor(this);
        }
    }

    private void moveToInternalStorage(File srcFile, long downloadId) {
        AppLog.debug("Moving " + srcFile.getName() + " to internal storage...");

        // The id is parsed again from the source path; -1 is treated as a duplicate and its
        // download removed.
        long callId = CallFileStorage.extractCallId(srcFile.getPath());
        if (callId == -1) {
            AppLog.warn("Media file already exists, deleting duplicated file: " + srcFile);
            DownloadHelper.removeDownload(getApplicationContext(), downloadId);
            return;
        }
        // Only the parent directory of this file is used as the copy target.
        File dstFile = CallFileStorage.getInternalFile(getApplicationContext(), callId, MediaType.AUDIO);

        // Whichever path runs, the finally block shuts the executor down, so each worker instance
        // performs at most one asynchronous copy.
        try {
            long start = System.nanoTime();
            AppLog.debug("Copying call media file to internal storage...(callId = " + callId + ")");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The monitor is held from before the copy starts until the wait, so the
                // completion callback cannot notify before this thread waits. A copy that never
                // completes (failed or empty file) ends the wait after a minute.
                synchronized (this) {
                    AppUtils.copyFile(srcFile.getPath(), dstFile.getParent(), executor, new CopyCompletionListener(this, srcFile, downloadId, dstFile, start));
                    AppLog.debug("Waiting for copy to internal storage to complete...");
                    AppUtils.waitWithTimeout(this, TimeUnit.MINUTES.toMillis(1));
                }
                AppLog.debug("Waiting complete");
            } else {
                // Before Q the copy is synchronous and returns the copied file, so deletion can
                // follow directly.
                File file = AppUtils.copyFile(srcFile.getPath(), dstFile.getParent());

                String size = Formatter.formatFileSize(getApplicationContext(), file.length());
                AppLog.logTiming("Copied " + file.getName() + " to internal storage (" + size + ")", start);

                boolean deleted = (downloadId != -1 ? DownloadHelper.removeDownload(getApplicationContext(), downloadId) : srcFile.delete());
                if (!deleted) {
                    AppLog.error("Failed to delete " + srcFile + " from external storage");
                } else {
                    AppLog.debug("Successfully moved " + file.getName() + " to internal storage (" + file.getPath() + ")");
                }
            }
        } catch (IOException e) {
            AppLog.error("Failed to copy downloaded call media file from external to internal storage: callId = " + callId);
            AppLog.logException(e);
            copyFailed = true;
        } finally {
            ((ExecutorService) executor).shutdown();
        }
    }

    private void reportProgress(int percent) {
        AppLog.debug("Reporting call id(" + callId + ") download progress: " + percent);
        // The key is shared with WorkObserver, which reads this progress.
        Data data = new Data.Builder()
                .putInt(WorkObserver.progressKey, percent)
                .build();
        setProgressAsync(data);
    }

    private long enqueueDownload(String title, String callUri, String fileName) {
        String msg = getApplicationContext().getString(R.string.notification_download_call_title, title);
        // Both flags come from the same preference and default to true when it is unset.
        boolean allowedOverMetered = AppUtils.getBooleanPreference(getApplicationContext(), "download_on_cellular_data", true);
        boolean allowedOverRoaming = AppUtils.getBooleanPreference(getApplicationContext(), "download_on_cellular_data", true);
        return DownloadHelper.enqueueDownload(getApplicationContext(), callUri, msg, title, fileName, allowedOverMetered, allowedOverRoaming);
    }

    /**
     * Polls once a second. It returns the status on success, pause or failure, and null when the
     * worker is stopped or no status appears for 10 seconds.
     */
    private DownloadStatus waitForDownload(long downloadId) {
        long ts = System.currentTimeMillis();

        // lets wait
        while (!isStopped()) {
            DownloadStatus status = DownloadHelper.getDownloadStatus(getApplicationContext(), downloadId);
            if (status != null) {
                AppLog.debug("Got download status for call id " + callId + " (downloadId = " + downloadId + "): " + status);
                if (status.status == DownloadManager.STATUS_PAUSED) {
                    AppLog.warn("Got download paused: " + status);
                    return status;
                } else if (status.status == DownloadManager.STATUS_SUCCESSFUL) {
                    reportProgress(100);
                    return status;
                } else if (status.status == DownloadManager.STATUS_RUNNING) {
                    // Example: 3,000,000 of 10,000,000 bytes gives 30.
                    float percent = (status.downloadedBytes / (float) status.totalBytes) * 100;
                    AppLog.debug("Download percentage: " + (int) percent + "%");

                    // do not report downloading if no progress
                    if ((int) percent > 10) {
                        reportProgress((int) percent);
                    }
                } else if (status.status == DownloadManager.STATUS_FAILED) {
                    AppLog.warn("Got download failed: " + status);
                    return status;
                }
            } else {
                AppLog.debug("No download status yet for call id " + callId);
                // The 10 second limit applies only while no status exists; a running download is
                // polled until it ends or the worker is stopped.
                if (System.currentTimeMillis() - ts > TimeUnit.SECONDS.toMillis(10)) {
                    // if we end up here, it means that the download is stuck
                    AppLog.error("No download status for more then 10 seconds - assuming download failed");
                    break;
                }
            }
            SystemClock.sleep(1000);
        }
        AppLog.error("Work was stopped");
        return null;
    }

    private void fetchCallComments() throws VolleyError {
        RequestFuture listener = RequestFuture.newFuture();
        Request request = ServerApi.getInstance().getCallCommentsAndChat(callId, listener, listener);
        RequestManager.INSTANCE.enqueueRequest(getApplicationContext(), request, CachePolicy.CACHE_FIRST);
        long ts = System.nanoTime();
        // Blocks until the request completes, throwing VolleyError on failure; the response itself
        // is not used.
        ErrorUtils.awaitResponse(listener, request);
        AppLog.logTiming("Downloaded call(id=" + callId + ") comments and chats from server", ts);
    }

    private CallDetails fetchCallDetails() throws VolleyError {
        RequestFuture<CachedResult<CallDetails>> listener = RequestFuture.newFuture();
        Request request = ServerApi.getInstance().getCallDetails(callId, listener, listener);
        RequestManager.INSTANCE.enqueueRequest(getApplicationContext(), request, CachePolicy.CACHE_FIRST);

        long ts = System.nanoTime();
        // Blocks like the comments fetch; a VolleyError propagates to doWork.
        final CachedResult<CallDetails> callDetailsCachedResult = ErrorUtils.awaitResponse(listener, request);
        final CallDetails details = callDetailsCachedResult.getValue();
        AppLog.logTiming("Downloaded call(id=" + callId + ") details from server", ts);

        return details;
    }

    /**
     * Returning success stops WorkManager from retrying, while the reason in the output data tells
     * observers the download failed.
     */
    private ListenableWorker.Result failWithReason(@NonNull String reason) {
        AnalyticsManager.getInstance().trackEventWithParam(ListenLaterEvent.LISTEN_LATER_DOWNLOAD_REQUEST_FAILED, DownloadProperty.CALL_ID, callId);
        final Data data = new Data.Builder().putString(WorkObserver.failureReasonKey, reason).build();
        return ListenableWorker.Result.success(data);
    }

    private ListenableWorker.Result succeed() {
        AnalyticsManager.getInstance().trackEventWithParam(ListenLaterEvent.LISTEN_LATER_DOWNLOAD_REQUEST_COMPLETED, DownloadProperty.CALL_ID, callId);
        return ListenableWorker.Result.success();
    }

    @Override
    public void onStopped() {
        AnalyticsManager.getInstance().trackEventWithParam(ListenLaterEvent.LISTEN_LATER_DOWNLOAD_REQUEST_STOPPED, DownloadProperty.CALL_ID, callId);
        AppLog.debug("onStopped()");
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        if (PreferencesCache.getInstance().isImpersonating()) {
            return failWithReason("Download blocked due to impersonation");
        }

        long ts = System.nanoTime();

        // check if download already in progress
        if (CallDownloadManager.getInstance().isDownloading(callId, mediaType)) {
            AppLog.warn("Ignoring request to download call (" + callId + ") - download already in progress");
            return succeed();
        }

        // in case download in process...
        File tmp = new File(DownloadHelper.getDownloadDirectory(getApplicationContext()), CallFileStorage.buildFileName(callId, mediaType));
        if (tmp.exists()) {
            // the file was downloaded but not yet moved to internal storage
            reportProgress(100);
            AppLog.warn("Call(" + callId + ") already exists in download temp directory - skipping download");
            // -1 tells the move to delete the source file directly, since no DownloadManager id is
            // known here.
            moveToInternalStorage(tmp, -1);
            if (copyFailed) {
                return failWithReason("Failed to store call media");
            }
            return succeed();
        }

        AnalyticsManager.getInstance().trackEventWithParam(ListenLaterEvent.LISTEN_LATER_DOWNLOAD_REQUEST_STARTED, DownloadProperty.CALL_ID, callId);

        // call details
        CallDetails details;
        try {
            details = fetchCallDetails();
            if (TextUtils.isEmpty(details.getAudioUrl())) {
                AppLog.error("Requested to download a call without an audio url - failing...");
                return failWithReason("Call do not contain audio url");
            }
            // Progress milestones: 5 after details, 10 after comments, then download percentages
            // above 10.
            reportProgress(5);
            fetchCallComments();
            reportProgress(10);
        } catch (VolleyError error) {
            AppLog.error("Failed to local call resources from server: " + error);
            // A network error returns a plain failure with no reason and no failed-download
            // analytics event.
            return ListenableWorker.Result.failure();
        }

        // This check runs after the fetches, so details and comments are loaded even when the
        // media is already stored.
        if (CallFileStorage.isInInternalStorage(getApplicationContext(), callId, mediaType)) {
            AppLog.warn("Call(" + callId + ") already exists in internal storage - skipping download");
            return succeed();
        }

        String fileName = CallFileStorage.buildFileName(callId, mediaType);
        // Any non-audio media type uses the video URL.
        String uri = mediaType == MediaType.AUDIO ? details.getAudioUrl() : details.getVideoUrl();
        long downloadId = enqueueDownload(details.getTitle(), uri, fileName);

        // check download status
        DownloadStatus status = waitForDownload(downloadId);
        if (status != null) {
            // FAILED has no handling in this block and falls through to the failure return below,
            // as does a null status.
            if (status.status == DownloadManager.STATUS_FAILED) {
                // fail
            } else if (status.status == DownloadManager.STATUS_PAUSED) {
                AppLog.debug("Download call id " + callId + " is paused by download manager - will try again later...");
                // WorkManager runs the work again later; that run may find the file in the
                // download directory.
                return ListenableWorker.Result.retry();
            } else {
                moveToInternalStorage(new File(Uri.parse(status.localUri).getPath()), downloadId);
                if (copyFailed) {
                    return failWithReason("Failed to store call media");
                }
                AppLog.logTiming("Downloaded call(" + callId + ") completed successfully", ts);
                return succeed();
            }
        }
        AppLog.error("Download call id " + callId + "Failed (download id: " + downloadId + ")");
        return failWithReason("Download failed");
    }

    /**
     * Static entry point that lets CopyCompletionListener, built with this worker, report copy
     * progress.
     */
    public static void notifyCopyCompleted(DownloadCallWorker caller, File srcFile, long downloadId,
                                           File dstFile, long start, long copied) {
        caller.checkCopyCompleted(srcFile, downloadId, dstFile, start, copied);
    }
}
