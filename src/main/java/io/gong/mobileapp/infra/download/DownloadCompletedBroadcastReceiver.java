/*
 * Reacts to DownloadManager completion broadcasts by making sure a download worker exists for the
 * finished call's media. The download id from the intent is resolved to a local file, and the call
 * id is parsed from that file's path. If no matching WorkManager job is pending or running, a new
 * download job is enqueued for that call and media type. A file whose call id can't be parsed has
 * its download removed instead.
 */
package io.gong.mobileapp.infra.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import app.util.AppLog;

import download.DownloadHelper;
import download.DownloadStatus;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import storage.CallFileStorage;

import io.gong.mobileapp.infra.scheduler.WorkScheduler;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

public class DownloadCompletedBroadcastReceiver extends BroadcastReceiver {

    /**
     * True only when the first work tagged with this call id under the "download_call" name is running,
     * blocked or enqueued. If the lookup fails, this returns false, so the caller will enqueue a
     * worker.
     */
    private boolean hasActiveWork(Context context, long callId) {
        WorkQuery q = WorkQuery.Builder
                .fromTags(Collections.singletonList(String.valueOf(callId)))
                .addUniqueWorkNames(Collections.singletonList("download_call"))
                .build();
        try {
            // get() blocks the thread running onReceive until WorkManager answers the query.
            final List<WorkInfo> workInfos = WorkManager.getInstance(context).getWorkInfos(q).get();
            if (workInfos != null && workInfos.size() > 0) {
                final WorkInfo workInfo = workInfos.get(0);
                switch (workInfo.getState()) {
                    case RUNNING:
                    case BLOCKED:
                    case ENQUEUED:
                        return true;
                }
            }
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // -1 is the default when the extra is absent, so a broadcast without an id is ignored.
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        if (downloadId != -1) {
            AppLog.debug("Download id " + downloadId + " completed successfully");
            // get info about downloaded file
            DownloadStatus status = DownloadHelper.getDownloadStatus(context, downloadId);
            if (status != null && !TextUtils.isEmpty(status.localUri)) {
                Uri localUri = Uri.parse(status.localUri);
                File mediaFile = new File(localUri.getPath());

                // -1 means no call id could be parsed from the path; the else branch below handles
                // it.
                long callId = CallFileStorage.extractCallId(mediaFile.getPath());

                if (callId != -1) {
                    if (!hasActiveWork(context, callId)) {
                        // The media type is read from the downloaded file, so the new job targets
                        // the same media the download produced.
                        String id = WorkScheduler.enqueueDownloadCall(context, callId, CallFileStorage.getMediaType(mediaFile)).getId().toString();
                        AppLog.warn("Couldn't find a valid work for call id " + callId + " - starting download worker with id: " + id);
                    }
                } else {
                    AppLog.warn("Media file already exists, deleting duplicated file: " + mediaFile);
                    DownloadHelper.removeDownload(context, downloadId);
                }
            }
        }
    }
}
