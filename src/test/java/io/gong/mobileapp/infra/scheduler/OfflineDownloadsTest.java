/*
 * Tests offline listen-later downloads end to end. A shadow DownloadManager answers queries with a
 * MatrixCursor and deletes a download's file when it is removed. deviceDownloads acts as the
 * device's download service: it fetches each queued URL into its destination and broadcasts
 * completion. Each test signs in against its own stub server with the test WorkManager, releases
 * the work it expects through the test driver, then checks the download and internal media
 * directories, the player and the server's listen-later list.
 */
package io.gong.mobileapp.infra.scheduler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.network.CachedResult;
import app.network.RequestManager;
import app.server.api.ServerApi;

import com.android.volley.toolbox.RequestFuture;

import download.CallDownloadManager;
import download.DownloadHelper;

import io.gong.mobileapp.App;
import io.gong.mobileapp.Device;
import io.gong.mobileapp.R;
import io.gong.mobileapp.screens.call.ExoPlayerManager;
import io.gong.mobileapp.views.CallDownloadProgressView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

import storage.CallFileStorage;
import stubserver.StubServer;
import zalreto.CallDetails;
import zalreto.CallItem;
import zalreto.MediaType;

/** Listen-later calls downloaded through DownloadManager, moved to internal storage, kept in sync. */
@RunWith(Device.Runner.class)
@Config(shadows = OfflineDownloadsTest.DeviceDownloadManager.class)
public class OfflineDownloadsTest {

    /** Robolectric's DownloadManager with the cursor a device gives (its own lacks isAfterLast). */
    @Implements(DownloadManager.class)
    public static class DeviceDownloadManager extends ShadowDownloadManager {
        /**
         * Column order matters: query reads the first three as long (id, total size, bytes so
         * far), the next two as int (status, reason) and the last two as strings (local and remote
         * URI).
         */
        private static final String[] COLUMNS = {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
                DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON,
                DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_URI};

        @Override
        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            // Each row of Robolectric's cursor is copied into a MatrixCursor, which gives callers
            // full cursor navigation; the try closes the source cursor.
            MatrixCursor rows = new MatrixCursor(COLUMNS);
            try (Cursor cursor = super.query(query)) {
                // moveToFirst returns false on no rows, leaving an empty cursor that still has the
                // columns.
                for (boolean row = cursor.moveToFirst(); row; row = cursor.moveToNext()) {
                    Object[] values = new Object[COLUMNS.length];
                    for (int i = 0; i < COLUMNS.length; i++) {
                        int column = cursor.getColumnIndex(COLUMNS[i]);
                        values[i] = i < 3 ? (Object) cursor.getLong(column) : i < 5 ? (Object) cursor.getInt(column) : cursor.getString(column);
                    }
                    rows.addRow(values);
                }
            }
            return rows;
        }

        /** Removing a download also deletes its file, as on a device. */
        @Override
        @Implementation
        protected int remove(long... ids) {
            for (long id : ids) {
                // Ids without a request are passed to super.remove with no file deletion; files
                // are deleted while their requests are still registered.
                if (getRequest(id) != null) {
                    new File(shadowOf(getRequest(id)).getDestination().getPath()).delete();
                }
            }
            return super.remove(ids);
        }
    }

    private StubServer server;
    private Context context;
    /**
     * Bytes of the last file deviceDownloads fetched, compared later with what the app stored;
     * with several queued downloads only the last row's bytes remain.
     */
    private byte[] fetched;

    @Before
    public void setUp() {
        Device.setUp();
        context = RuntimeEnvironment.getApplication();
        // The test WorkManager is in place before sign-in, so work queued while signing in (like
        // the offline sync in the third test) lands in it.
        Device.useTestWorkManager();
        server = App.server();
        App.signIn("dana@acme.example", "dana-pass-1");
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Blocks on the work query's future; any checked exception becomes an AssertionError.
     */
    private List<WorkInfo> work(String tag) {
        try {
            return WorkManager.getInstance(context).getWorkInfosByTag(tag).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The device's DownloadManager: fetches each queued URL into its destination and reports it done. */
    private void deviceDownloads() throws Exception {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Downloads are queued asynchronously, so this waits for at least one request before
        // reading them.
        App.waitFor(() -> shadowOf(manager).getRequestCount() > 0);
        try (Cursor cursor = manager.query(new DownloadManager.Query())) {
            for (boolean row = cursor.moveToFirst(); row; row = cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                // The local URI is a file URI; parsing it and taking the path gives the
                // destination file.
                File destination = new File(Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath());
                try (InputStream in = new URL(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI))).openStream()) {
                    fetched = in.readAllBytes();
                }
                Files.write(destination.toPath(), fetched);
                // Size and progress are set to the file length and the status to successful before
                // the broadcast, so the app finds a finished download when it reacts.
                shadowOf(shadowOf(manager).getRequest(id)).setTotalSize(destination.length());
                shadowOf(shadowOf(manager).getRequest(id)).setBytesSoFar(destination.length());
                shadowOf(shadowOf(manager).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
                context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            }
        }
    }

    @Test
    public void listenLaterCallIsDownloadedMovedInsideAndPlaysOffline() throws Exception {
        Activity main = App.start(null);
        RecyclerView list = main.findViewById(R.id.recycler_view_recent_calls);
        App.waitFor(() -> list.getChildCount() > 0);
        View row = list.getChildAt(0);
        // Walks the rows until one shows its download button; rows without a visible button are
        // skipped.
        for (int i = 0; row.findViewById(R.id.call_download_progress_view).getVisibility() != View.VISIBLE; i++) {
            row = list.getChildAt(i);
        }
        CallDownloadProgressView button = row.findViewById(R.id.call_download_progress_view);
        button.performClick();

        // Meeting the constraints of the listen_later writes lets them run before the download
        // work is read.
        for (WorkInfo write : work("listen_later")) {
            WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(write.getId());
        }
        WorkInfo download = work("download_call").get(0);
        // The call id is the work's all-digit tag, e.g. tags download_call and 3101 give 3101.
        long callId = Long.parseLong(download.getTags().stream().filter(t -> t.matches("\\d+")).findFirst().get());
        WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(download.getId());
        deviceDownloads();
        // Waits for the download work to finish, which is when the file has been moved.
        App.waitFor(() -> QueuedWritesTest.info(context, download.getId()).getState().isFinished());

        // Still one download_call item: completion while its worker waits does not queue another,
        // unlike the next test.
        assertEquals(1, work("download_call").size());
        File media = CallFileStorage.getMediaFile(context, callId, MediaType.AUDIO);
        assertArrayEquals(fetched, Files.readAllBytes(media.toPath()));
        App.waitFor(() -> button.getCurrentAction() == CallDownloadProgressView.CallDownloadAction.REMOVE);
        // The download directory is empty, so the file was moved, not copied.
        assertEquals(0, CallFileStorage.getDownloadDirectory(context).listFiles().length);
        assertTrue(listenLater().stream().anyMatch(call -> call.getId() == callId));

        // With no active network the device is offline, and playback must use the local file.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        row.performClick();
        App.follow(main);
        // The audio player's current item points at the internal media file.
        assertEquals(Uri.parse(media.getPath()),
                ExoPlayerManager.getInstance().getPlayer(ExoPlayerManager.PlayerType.AUDIO).getCurrentMediaItem().localConfiguration.uri);
    }

    private List<CallItem> listenLater() {
        RequestFuture<CachedResult<List<CallItem>>> future = RequestFuture.newFuture();
        // Fetches the server's listen-later list through the request queue and blocks for the
        // result.
        RequestManager.INSTANCE.enqueueRequest(context, ServerApi.getInstance().getListenLaterItems(future, future));
        return App.value(future);
    }

    @Test
    public void downloadThatFinishesWithoutItsWorkerIsMovedInsideByANewOne() throws Exception {
        RequestFuture<CachedResult<CallDetails>> details = RequestFuture.newFuture();
        RequestManager.INSTANCE.enqueueRequest(context, ServerApi.getInstance().getCallDetails(3104, details, details));
        // The download is queued straight through DownloadHelper, with no download_call work
        // behind it.
        DownloadHelper.enqueueDownload(context, App.value(details).getAudioUrl(), "Umbrella Labs intro call", "",
                CallFileStorage.buildFileName(3104, MediaType.AUDIO), true, true);

        deviceDownloads();
        // The completion broadcast leads to a download_call item being queued; it appears
        // asynchronously, so the test waits.
        App.waitFor(() -> !work("download_call").isEmpty());
        WorkInfo download = work("download_call").get(0);
        assertTrue(download.getTags().contains("3104"));
        // Run through QueuedWritesTest.run, the new worker moves the file into internal storage.
        assertEquals(WorkInfo.State.SUCCEEDED, QueuedWritesTest.run(context, download.getId()).getState());

        assertArrayEquals(fetched, Files.readAllBytes(CallFileStorage.getInternalFile(context, 3104, MediaType.AUDIO).toPath()));
        assertEquals(0, CallFileStorage.getDownloadDirectory(context).listFiles().length);
    }

    @Test
    public void offlineSyncStartsMissingDownloadsAndDeletesFilesOfOtherCalls() throws Exception {
        File kept = CallFileStorage.getInternalFile(context, 3102, MediaType.AUDIO);
        File orphan = CallFileStorage.getInternalFile(context, 3105, MediaType.AUDIO);
        // Three files: 3102's internal file, 3105's, and a file named 3102-1 beside them; only the
        // first should survive the sync.
        File copy = new File(CallFileStorage.getMediaDirectory(context), "3102-1");
        for (File file : new File[]{kept, orphan, copy}) {
            Files.write(file.toPath(), new byte[]{1, 2, 3});
        }

        // Signing in selected Dana's workspace, which queued an offline sync.
        assertEquals(WorkInfo.State.SUCCEEDED, QueuedWritesTest.run(context, work("sync_offline_resources").get(0).getId()).getState());

        assertTrue(kept.exists());
        assertFalse(orphan.exists());
        assertFalse(copy.exists());
        List<WorkInfo> downloads = work("download_call");
        // Exactly one download is queued, tagged 3104, while 3102 already had its file.
        assertEquals(1, downloads.size());
        assertTrue(downloads.get(0).getTags().contains("3104"));
    }

    @Test
    public void deletingOneDownloadKeepsTheDownloadsQueuedAfterIt() {
        List<CallItem> calls = listenLater();
        WorkScheduler.enqueueDownloadCall(context, calls.get(0).getId(), MediaType.AUDIO);
        // Two downloads queued; deleting the first must touch only work tagged with its id.
        WorkScheduler.enqueueDownloadCall(context, calls.get(1).getId(), MediaType.AUDIO);

        CallDownloadManager.getInstance().deleteDownload(calls.get(0).getId(), MediaType.AUDIO);

        assertTrue(work(String.valueOf(calls.get(0).getId())).isEmpty());
        // The second call's work is still pending, not cancelled with the first.
        assertFalse(work(String.valueOf(calls.get(1).getId())).get(0).getState().isFinished());
    }

    @Test
    public void removingFromListenLaterCancelsTheDownloadAndDeletesTheFile() throws Exception {
        CallItem call = listenLater().get(0);
        WorkScheduler.enqueueDownloadCall(context, call.getId(), MediaType.AUDIO);
        File media = CallFileStorage.getInternalFile(context, call.getId(), MediaType.AUDIO);
        Files.write(media.toPath(), new byte[]{1, 2, 3});

        // Removal queues a listen_later write, which the next line runs so the server sees it.
        CallDownloadManager.getInstance().removeFromListenLater(call, "listen_later_call_list_item");
        QueuedWritesTest.run(context, work("listen_later").get(0).getId());

        // Cancelled, then pruned with the rest of the finished work.
        assertTrue(work(String.valueOf(call.getId())).isEmpty());
        // The file is deleted locally, and the server's list no longer holds the call.
        assertFalse(media.exists());
        assertTrue(listenLater().stream().noneMatch(item -> item.getId() == call.getId()));
    }
}
