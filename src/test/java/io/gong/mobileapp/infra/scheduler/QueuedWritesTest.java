/*
 * Checks that writes queued through ServerApi run as WorkManager work and reach the stub server:
 * comment posts, bodies too large for WorkManager input data, retries on server errors against
 * immediate failure on a refusal, multipart voice uploads, a token refresh before an upload, and
 * failure on a missing file. Each test first calls start with a token lifetime, which starts the
 * server and signs in. run and info are also used by OfflineDownloadsTest to drive a work item
 * until it has run.
 */
package io.gong.mobileapp.infra.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.network.CachedResult;
import app.server.api.ServerApi;
import app.util.PreferencesCache;

import com.android.volley.toolbox.RequestFuture;

import io.gong.mobileapp.App;
import io.gong.mobileapp.Device;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;
import zalreto.CallComment;
import zalreto.CallCommentDraft;
import zalreto.CommentsAndChatMessages;

/** Writes queued through WorkScheduler run in VolleyRequestWorker / UploadFileWorker against the stand-in. */
@RunWith(Device.Runner.class)
public class QueuedWritesTest {
    /**
     * Set only by start, so every test must call start before stop runs after it.
     */
    private StubServer server;
    private Context context;

    @Before
    public void setUp() {
        Device.setUp();
        context = RuntimeEnvironment.getApplication();
        // The test WorkManager is installed before any work is queued, so the test driver controls
        // all of it.
        Device.useTestWorkManager();
    }

    @After
    public void stop() {
        server.stop();
    }

    private void start(long tokenTtlSeconds) {
        server = App.server();
        // The lifetime is set before sign-in so the token issued at sign-in carries it.
        server.setAccessTokenTtlSeconds(tokenTtlSeconds);
        App.signIn("dana@acme.example", "dana-pass-1");
    }

    /** Meets the work's network constraint (or its back-off), then waits until it has run. */
    static WorkInfo run(Context context, UUID id) {
        // The attempt count is read before release so a retry can be told apart: a retried item
        // returns to ENQUEUED with a higher count and never finishes.
        int attempts = info(context, id).getRunAttemptCount();
        WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(id);
        WorkManagerTestInitHelper.getTestDriver(context).setInitialDelayMet(id);
        // Waits for either outcome; e.g. with attempts 0, a run that hits a server error leaves
        // ENQUEUED with count 1.
        App.waitFor(() -> info(context, id).getState().isFinished() || info(context, id).getRunAttemptCount() > attempts);
        // The count can rise as soon as the run begins, so this second wait lets the item leave
        // RUNNING before it is returned.
        App.waitFor(() -> info(context, id).getState() != WorkInfo.State.RUNNING);
        return info(context, id);
    }

    /**
     * Blocks on the query's future; any checked exception becomes an AssertionError.
     */
    static WorkInfo info(Context context, UUID id) {
        try {
            return WorkManager.getInstance(context).getWorkInfoById(id).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private List<CallComment> comments(long callId) {
        RequestFuture<CachedResult<CommentsAndChatMessages>> future = RequestFuture.newFuture();
        ServerApi.getInstance().getCallCommentsCached(callId, future, future);
        return App.value(future).getComments();
    }

    @Test
    public void commentIsPackedQueuedAndPostedByVolleyRequestWorker() {
        start(43200);
        // postComment queues the write and returns its work request, whose id tracks it.
        UUID id = ServerApi.getInstance().postComment(3101L, new CallCommentDraft("Ask about the fleet size", "PUBLIC", 42L, null, null)).getId();

        WorkInfo done = run(context, id);

        assertEquals(WorkInfo.State.SUCCEEDED, done.getState());
        // The worker puts the server's response in its output data, so it must echo the posted
        // text.
        assertTrue(done.getOutputData().getString(VolleyRequestWorker.DATA_KEY_SERVER_RESPONSE).contains("Ask about the fleet size"));
        assertTrue(comments(3101).stream().anyMatch(c -> "Ask about the fleet size".equals(c.getText())));
    }

    @Test
    public void aBodyOverAHundredKilobytesArrivesWhole() {
        start(43200);
        // 116 KB of text, packed far below WorkManager's 10 KB of input data.
        String text = "Fleet size and rollout plan. ".repeat(4000);
        WorkInfo done = run(context, ServerApi.getInstance().postComment(3101L, new CallCommentDraft(text, "PUBLIC", 42L, null, null)).getId());

        assertEquals(WorkInfo.State.SUCCEEDED, done.getState());
        assertTrue(comments(3101).stream().anyMatch(c -> text.equals(c.getText())));
    }

    @Test
    public void serverErrorsRetryAndForbiddenOnesFailAtOnce() {
        start(43200);
        // Maintenance mode makes the server answer with errors.
        server.setMaintenance(true);
        UUID id = ServerApi.getInstance().setListenLater(3101, true).getId();

        WorkInfo retried = run(context, id);
        // ENQUEUED after one attempt means a retry is scheduled rather than a failure.
        assertEquals(WorkInfo.State.ENQUEUED, retried.getState());
        assertEquals(1, retried.getRunAttemptCount());

        server.setMaintenance(false);
        // The second run meets the retry's delay and now succeeds.
        assertEquals(WorkInfo.State.SUCCEEDED, run(context, id).getState());

        // Call 3109 is in a workspace Dana is not in: the server refuses it, and that never retries.
        WorkInfo refused = run(context, ServerApi.getInstance().setListenLater(3109, true).getId());
        assertEquals(WorkInfo.State.FAILED, refused.getState());
        // The HTTP code is stored as output; the default -1 would mean it was missing.
        assertEquals(403, refused.getOutputData().getInt("DATA_KEY_HTTP_CODE", -1));
        // The failure cause names the requested URL.
        assertTrue(refused.getOutputData().getString("DATA_KEY_REMOTE_FAILURE_CAUSE").contains("url = "));
    }

    @Test
    public void voiceCommentIsUploadedAsMultipartByUploadFileWorker() throws Exception {
        start(43200);
        File audio = new File(context.getFilesDir(), "voice.aac");
        Files.write(audio.toPath(), new byte[]{1, 2, 3, 4, 5, 6, 7, 8});

        WorkInfo done = run(context, ServerApi.getInstance().postVoiceComment(3102L, audio,
                new CallCommentDraft(audio, "PUBLIC", 12L, 3L, null, null)).getId());

        assertEquals(WorkInfo.State.SUCCEEDED, done.getState());
        assertTrue(comments(3102).stream().anyMatch(CallComment::hasVoiceRecording));
    }

    @Test
    public void uploadRefreshesAnAccessTokenAboutToExpireFirst() throws Exception {
        // A 600-second lifetime, against 43200 in the other tests, is what this test expects to
        // trigger the refresh.
        start(600);
        String token = PreferencesCache.getInstance().getAccessToken();
        File audio = new File(context.getFilesDir(), "voice.aac");
        Files.write(audio.toPath(), new byte[]{1, 2, 3, 4});

        WorkInfo done = run(context, ServerApi.getInstance().postVoiceComment(3102L, audio,
                new CallCommentDraft(audio, "PUBLIC", 12L, 2L, null, null)).getId());

        assertEquals(WorkInfo.State.SUCCEEDED, done.getState());
        // A different token afterwards shows the refresh happened during the upload.
        assertNotEquals(token, PreferencesCache.getInstance().getAccessToken());
    }

    @Test
    public void uploadOfAMissingFileFailsWithoutRetrying() {
        start(43200);
        WorkInfo done = run(context, ServerApi.getInstance().postVoiceComment(3102L, new File(context.getFilesDir(), "gone.aac"),
                new CallCommentDraft("x", "PUBLIC", 1L, null, null)).getId());

        assertEquals(WorkInfo.State.FAILED, done.getState());
        // FAILED rather than ENQUEUED means no retry, and the local cause names the missing file.
        assertTrue(done.getOutputData().getString("DATA_KEY_LOCAL_FAILURE_CAUSE").contains("gone.aac"));
    }
}
