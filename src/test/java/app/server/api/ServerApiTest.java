package app.server.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.network.ApiCallback;
import app.network.CachedResult;

import com.android.volley.VolleyError;

import io.gong.mobileapp.App;
import io.gong.mobileapp.Device;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.StubServer;
import zalreto.CallCommentDraft;
import zalreto.CallComment;
import zalreto.CallItem;
import zalreto.CallScope;
import zalreto.CommentsAndChatMessages;

/** The app's ServerApi against the server stand-in: sign in, read, write, read the write back. */
@RunWith(Device.Runner.class)
public class ServerApiTest {

    @Test
    public void signsInReadsRecentCallsAndSeesItsPostedComment() {
        App.start(null);
        StubServer server = App.server();
        try {
            App.signIn("dana@acme.example", "dana-pass-1");
            Object[] calls = new Object[1];
            ServerApi.getInstance().getRecentCalls(CallScope.MY, new ApiCallback<CachedResult<List<CallItem>>>() {
                @Override
                protected void onSuccess(CachedResult<List<CallItem>> result, boolean cached) {
                    calls[0] = result.getValue();
                }

                @Override
                protected void onError(VolleyError error, boolean failure, boolean authError) {
                    calls[0] = error;
                }
            });
            App.waitFor(() -> calls[0] != null);
            @SuppressWarnings("unchecked") List<CallItem> recent = (List<CallItem>) calls[0];
            assertFalse(recent.isEmpty());

            long callId = recent.get(recent.size() - 1).getId();
            ServerApi.getInstance().postComment(callId, new CallCommentDraft("Nice pricing answer", "PUBLIC", 30L, null, Collections.emptyList()));
            App.waitFor(() -> commentTexts(callId).contains("Nice pricing answer"));
        } finally {
            server.stop();
        }
    }

    private static String commentTexts(long callId) {
        StringBuilder texts = new StringBuilder();
        boolean[] done = new boolean[1];
        ServerApi.getInstance().getCallCommentsCached(callId, result -> {
            CommentsAndChatMessages value = result.getValue();
            for (CallComment comment : value.getComments()) {
                texts.append(comment.getText()).append('\n');
            }
            done[0] = true;
        }, error -> done[0] = true);
        App.waitFor(() -> done[0]);
        return texts.toString();
    }
}
