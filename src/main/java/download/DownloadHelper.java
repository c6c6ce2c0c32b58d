/*
 * Wraps Android's DownloadManager system service for call media. It enqueues requests into an
 * app-specific external folder, reads every row or a single row of the manager's table into
 * DownloadStatus objects, and removes entries by id. Every entry point fetches the service through
 * getDownloadManager. When the service cannot be obtained, each method logs the problem and
 * returns a neutral value (-1, an empty list, null or false) instead of throwing.
 */
package download;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import app.util.AppLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadHelper {

    public static long enqueueDownload(Context context, String extraUrl, final String title,
                                       final String description, String outputFileName,
                                       boolean allowMetered, boolean allowRoaming) {
        if (extraUrl == null)
            throw new IllegalStateException("Url cannot be null");

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(extraUrl));
        AppLog.debug("Got download request id (allowMetered = " + allowMetered + ", title = " + title + ", description = " + description + ", filename = " + outputFileName);
        // The target folder name matches getDownloadDirectory, so enqueued files land in the
        // folder that method returns.
        request.setDestinationInExternalFilesDir(context, "temp_call_download", outputFileName);
        request.setTitle(title);
        request.setDescription(description);
        request.setAllowedOverMetered(allowMetered);
        request.setAllowedOverRoaming(allowRoaming);
        // Keeps the system notification visible while the download is in progress.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);

        // Hiding from the downloads UI is applied only on releases before Q.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            hideFromDownloadsUi(request);
        }

        DownloadManager downloadManager = getDownloadManager(context);
        if (downloadManager != null) {
            long downloadId = downloadManager.enqueue(request);
            AppLog.debug("Successfully enqueued download (id:" + downloadId + ") for " + extraUrl);
            return downloadId;
        } else {
            AppLog.error("Failed to enqueued download - DownloadManager not available!");
            // Returns the same -1 sentinel that queryDownloads treats as "no id filter".
            return -1L;
        }
    }

    private static List<DownloadStatus> queryDownloads(Context context, long downloadId) {
        DownloadManager.Query query = new DownloadManager.Query();
        // Passing -1 leaves the query unfiltered, so every download the manager tracks for this
        // app is returned.
        if (downloadId != -1L) {
            query.setFilterById(downloadId);
        }

        List<DownloadStatus> downloads = new ArrayList<>();
        DownloadManager downloadManager = getDownloadManager(context);
        if (downloadManager == null) {
            AppLog.error("Failed to get download status - DownloadManager not available!");
            return downloads;
        }
        // try-with-resources closes the cursor on every return path, including the early ones.
        try (Cursor cursor = downloadManager.query(query)) {
            if (cursor == null) {
                return downloads;
            }
            // moveToFirst fails on an empty result, so the loop below only ever starts on a valid
            // row.
            if (!cursor.moveToFirst()) {
                AppLog.debug(downloadId != -1L ?
                        "Download id(" + downloadId + ") not found in download manager" :
                        "Download manager query is empty");
                return downloads;
            }

            while (!cursor.isAfterLast()) {
                // Each column is looked up by name on every row; a column missing from the cursor
                // would produce index -1.
                long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                long totalBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                long downloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                int reasonCode = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                DownloadStatus downloadStatus =
                        new DownloadStatus(id, status, totalBytes, downloaded, reasonCode, localUri);
                downloads.add(downloadStatus);
                // Advancing at the end of the loop body ends the loop once the cursor passes the
                // last row.
                cursor.moveToNext();
            }
        }
        return downloads;
    }

    private static DownloadManager getDownloadManager(Context context) {
        try {
            return (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        } catch (RuntimeException e) {
            AppLog.logException(e);
            return null;
        }
    }

    public static DownloadStatus getDownloadStatus(Context context, long downloadId) {
        List<DownloadStatus> downloads = queryDownloads(context, downloadId);
        // Filtering by id yields at most one row, so the first element is the match; an empty
        // result gives null.
        return downloads.isEmpty() ? null : downloads.get(0);
    }

    public static boolean removeDownload(Context context, long downloadId) {
        DownloadManager downloadManager = getDownloadManager(context);
        if (downloadManager == null) {
            AppLog.error("Failed to remove download -  DownloadManager not available (id:" + downloadId + ")");
            return false;
        }
        // remove returns how many entries were removed, so 0 means the id was not known to the
        // manager.
        if (downloadManager.remove(downloadId) > 0) {
            AppLog.debug("Removed download from DownloadManager (id:" + downloadId + ")");
            return true;
        } else {
            AppLog.warn("Could not find download in DownloadManager (id:" + downloadId + ")");
        }
        return false;
    }

    public static boolean removeAllDownloads(Context context) {
        DownloadManager downloadManager = getDownloadManager(context);
        if (downloadManager == null) {
            AppLog.error("Failed to remove all downloads - DownloadManager not available");
            return false;
        }
        // Always returns true once the manager is available, even when some removals fail; those
        // failures are only logged.
        getAllDownloads(context).forEach(status -> removeDownloadStatus(context, status));
        return true;
    }

    public static File getDownloadDirectory(Context context) {
        return context.getExternalFilesDir("temp_call_download");
    }

    public static List<DownloadStatus> getAllDownloads(Context context) {
        return queryDownloads(context, -1L);
    }

    private static void removeDownloadStatus(Context context, DownloadStatus downloadStatus) {
        removeDownload(context, downloadStatus.downloadId);
    }

    private static void hideFromDownloadsUi(DownloadManager.Request request) {
        request.setVisibleInDownloadsUi(false);
    }
}
