/*
 * Coordinates a call's listen-later state with downloading and deleting its media. It is a lazily
 * created singleton whose static application context must be set by init before the first
 * getInstance. Adding or removing a call broadcasts the change to the UI, schedules a server
 * update through WorkManager, watches that work until it ends and records an analytics event.
 * Downloads are enqueued as scheduled work. Their progress is then read back from Android's
 * DownloadManager through DownloadHelper by matching each entry's local URI against the call's
 * file from CallFileStorage.
 */
package download;

import app.calls.ListenLaterCallsFragment;
import app.analytics2.AnalyticsManager;
import app.analytics2.DownloadProperty;
import app.analytics2.ListenLaterEvent;
import app.network.RequestManager;
import app.server.api.ServerApi;
import app.util.AppLog;
import zalreto.CallItem;
import zalreto.MediaType;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

import androidx.lifecycle.LiveData;

import io.gong.mobileapp.infra.scheduler.WorkScheduler;

import java.io.File;
import java.util.List;

import storage.CallFileStorage;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

public class CallDownloadManager {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile CallDownloadManager instance;
    private static Context appContext;

    private CallDownloadManager() {
        // Fails fast if getInstance runs before init, because every method here uses appContext.
        if (appContext == null) {
            throw new IllegalStateException("Must invoke CallDownloadManager.init(context) first!");
        }
    }

    public static CallDownloadManager getInstance() {
        if (instance == null) {
            synchronized (CallDownloadManager.class) {
                if (instance == null) {
                    instance = new CallDownloadManager();
                }
            }
        }
        return instance;
    }

    private void updateListenLater(final CallItem call, boolean add, String origin) {
        // We notify UI about the change
        ListenLaterCallsFragment.broadcastCallChange(appContext, call, origin, add);
        WorkRequest scheduledTask = ServerApi.getInstance().setListenLater(call.getId(), add);
        WorkManager workManagerHelper = WorkManager.getInstance(appContext);
        // The LiveData follows the state of the scheduled server request so its outcome can be
        // logged and the cached list refreshed.
        final LiveData<WorkInfo> requestStatus = workManagerHelper.getWorkInfoByIdLiveData(scheduledTask.getId());
        androidx.lifecycle.Observer<WorkInfo> observer = new androidx.lifecycle.Observer<WorkInfo>() {
            @Override
            public void onChanged(WorkInfo workInfo) {
                if (workInfo == null) {
                    return;
                }
                // States other than the three terminal ones are ignored, leaving the observer
                // attached until the work finishes.
                switch (workInfo.getState()) {
                    case SUCCEEDED:
                        // Refreshes the cached listen-later list once the server has accepted the
                        // change.
                        ServerApi.getInstance().getListenLaterItemsCached(null, null);
                        // Falls through to remove the observer
                    case FAILED:
                    case CANCELLED:
                        if (workInfo.getState() != WorkInfo.State.SUCCEEDED) {
                            AppLog.error("Failed to postListenLater(add = " + add + "): " + workInfo);
                        }
                        // Detaching here is the only place the observer is removed. Without it,
                        // the observer registered with observeForever would stay attached for as
                        // long as the LiveData exists.
                        requestStatus.removeObserver(this);
                        break;
                }
            }
        };
        // observeForever has no lifecycle owner to detach it. LiveData also requires this call on
        // the main thread.
        requestStatus.observeForever(observer);
        AnalyticsManager.getInstance().trackEventWithTwoParams(ListenLaterEvent.LISTEN_LATER_SERVER_REQUEST_SENT,
                DownloadProperty.ACTION, add ? DownloadProperty.ADD : DownloadProperty.REMOVE,
                DownloadProperty.CALL_ID, call.getId());
    }

    public void startDownload(final CallItem call, MediaType mediaType, String origin) {
        // The call is marked for listen-later on the server before its media download is queued.
        updateListenLater(call, true, origin);
        AppLog.debug("Starting download via work id: "
                + WorkScheduler.enqueueDownloadCall(appContext, call.getId(), mediaType).getId().toString());
    }

    /**
     * @return the id of ongoing download if exists, otherwise -1L.
     */
    public long getDownloadId(final long callId, MediaType mediaType) {
        List<DownloadStatus> ongoingDownloads = DownloadHelper.getAllDownloads(appContext);
        File callFile = CallFileStorage.getCallFile(appContext, callId, mediaType);
        // Only the first entry whose file name matches decides the result. If that entry is
        // neither pending, running nor paused, -1 is returned even when a later entry matches.
        for (DownloadStatus download : ongoingDownloads) {
            // Entries with no local URI get a null name and never match, because equals(null) is
            // false.
            String ongoingDownloadName = download.localUri != null ? Uri.parse(download.localUri).getLastPathSegment() : null;
            if (!callFile.getName().equals(ongoingDownloadName)) {
                continue;
            }

            switch (download.status) {
                case DownloadManager.STATUS_PENDING:
                case DownloadManager.STATUS_RUNNING:
                case DownloadManager.STATUS_PAUSED:
                    AppLog.debug("Call id " + callId + " is currently being downloaded...");
                    return download.downloadId;

                default:
                    // Successful and failed downloads count as not ongoing.
                    return -1L;
            }
        }
        return -1L;
    }

    public void deleteAllDownloads() {
        // Cancel scheduled download requests
        WorkScheduler.cancelDownloads(appContext);

        // Remove download requests in Android's DownloadManager cache.
        DownloadHelper.removeAllDownloads(appContext);

        // Delete all local temporary downloaded calls.
        File downloadFolder = CallFileStorage.getDownloadDirectory(appContext);
        // listFiles returns null when the folder is missing or is not a directory, which skips the
        // deletion loop.
        File[] listOfDownloads = downloadFolder != null ? downloadFolder.listFiles() : null;
        if (listOfDownloads != null && downloadFolder.exists()) {
            AppLog.debug("Deleting all downloaded calls from device (" + listOfDownloads.length + " files)...");
            for (File file : listOfDownloads) {
                // A failed delete is logged, but the request cache for that call is still cleared.
                if (!file.delete()) {
                    AppLog.logException(new RuntimeException("Failed to delete downloaded call at " + file));
                }

                try {
                    // Only files named by a plain number are treated as call ids. For example, a
                    // file named 42 clears the cached details request for call 42.
                    long callId = Long.parseLong(file.getName());
                    RequestManager.INSTANCE.clearRequestCache(appContext, ServerApi.getInstance().getCallDetails(callId, null, null));
                } catch (NumberFormatException e) {
                    // File name is not a call id.
                }
            }
            AppLog.debug("Deletion completed");
        }
    }

    public void deleteDownload(final long callId, MediaType mediaType) {
        // Cancel scheduled download requests of this call
        WorkScheduler.cancelCallDownload(appContext, callId);

        // Remove download requests in Android's DownloadManager cache.
        List<DownloadStatus> downloads = DownloadHelper.getAllDownloads(appContext);
        File callFile = CallFileStorage.getCallFile(appContext, callId, mediaType);
        for (DownloadStatus downloadStatus : downloads) {
            // Only the first entry whose local URI points at the file's absolute path is removed.
            if (downloadStatus.localUri != null && callFile.getAbsolutePath().equals(Uri.parse(downloadStatus.localUri).getPath())) {
                DownloadHelper.removeDownload(appContext, downloadStatus.downloadId);
                break;
            }
        }

        // Delete the call from the local download folder (in case we were able to download it before).
        if (callFile.exists()) {
            // Integer division rounds down, so a 2047-byte file is logged as 1Kb.
            AppLog.debug("Deleting call audio file from device - " + callFile.getName() + " (" + callFile.length() / 1024L + "Kb)...");
            if (!callFile.delete()) {
                AppLog.error("Failed to delete call local audio file at " + callFile.getAbsolutePath());
            }
        }
        // Clears the cached details for the call even when no file or download entry existed.
        RequestManager.INSTANCE.clearRequestCache(appContext, ServerApi.getInstance().getCallDetails(callId, null, null));
    }

    public void removeFromListenLater(CallItem call, String origin) {
        updateListenLater(call, false, origin);

        // Delete the call from the local download folder (in case we were able to download it before).
        deleteDownload(call.getId(), MediaType.AUDIO);
    }

    public static void init(Context context) {
        // Stores the application context rather than the given one, so an activity passed here is
        // not held for the singleton's lifetime.
        appContext = context.getApplicationContext();
    }

    public boolean isDownloading(long callId, MediaType mediaType) {
        // Uses the -1 sentinel from getDownloadId as "not downloading".
        return getDownloadId(callId, mediaType) != -1L;
    }
}
