/*
 * Records, posts and plays back a voice comment. Holding the comment bar's send button starts
 * recording for as long as the simulated clock moves. Before release the test writes a WAV file to
 * the path the recorder uses. Release opens the visibility dialog, whose confirmed result is
 * handed back to the call screen by hand. The upload runs once its voice_comment work is released.
 * The comment read back from the server is then played by the presenter's player.
 */
package io.gong.mobileapp.screens.call.comments;

import static io.gong.mobileapp.screens.call.comments.CommentsTest.openComments;
import static io.gong.mobileapp.screens.call.comments.CommentsTest.list;
import static io.gong.mobileapp.screens.call.comments.CommentsTest.network;
import static io.gong.mobileapp.screens.call.comments.CommentsTest.readBack;
import static io.gong.mobileapp.screens.call.comments.CommentsTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.util.PreferencesCache;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;

import io.gong.mobileapp.App;
import io.gong.mobileapp.Device;
import io.gong.mobileapp.R;
import io.gong.mobileapp.screens.call.CallScreenActivity;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;

import zalreto.CallComment;

/** A voice comment: held record button, the visibility dialog, the upload, read back, played. */
@RunWith(Device.Runner.class)
public class VoiceCommentTest {

    static void touch(View view, int action) {
        // The down and event times are equal, and x and y are 1, so the event falls inside the
        // button.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0));
    }

    /** Two seconds of 8-bit mono sound at 4 kHz, as a WAV file. */
    static byte[] recording() {
        // A 44-byte WAV header followed by 8000 one-byte samples.
        ByteBuffer wav = ByteBuffer.allocate(44 + 8000).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF size is 36 + 8000, the file minus the first 8 bytes. The fmt chunk is 16 bytes: PCM
        // (1), one channel, 4000 Hz, a byte rate of 4000 × 1 × 1 and 1-byte blocks of 8 bits. 8000
        // bytes at 4000 per second make two seconds.
        wav.put("RIFF".getBytes()).putInt(36 + 8000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(4000).putInt(4000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(8000);
        for (int i = 0; i < 8000; i++) {
            // 8-bit WAV samples are unsigned around 128, and an amplitude of 60 keeps them between
            // 68 and 188. Casting values above 127 to byte stores the same bit pattern.
            wav.put((byte) (128 + 60 * Math.sin(i / 4.0)));
        }
        return wav.array();
    }

    @Test
    public void recordedVoiceCommentIsUploadedAndPlaysBack() throws Exception {
        CallScreenActivity call = openComments();
        // The permission is granted before the press so recording can start on touch down.
        shadowOf(call.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        View record = call.findViewById(R.id.comment_bar_send_button_image_view);
        touch(record, MotionEvent.ACTION_DOWN);
        // Three seconds of main looper time pass while the button is held.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The microphone's part: the recorder's file fills with audio.
        try (FileOutputStream audio = new FileOutputStream(PreferencesCache.getInstance().getVoiceCommentPath())) {
            audio.write(recording());
        }
        touch(record, MotionEvent.ACTION_UP);
        Activity dialog = App.follow(call);
        assertEquals(SetCommentVisibilityAndPostDialog.class, dialog.getClass());
        // Confirming without a change keeps the default visibility, which the server must report
        // as PUBLIC.
        dialog.findViewById(R.id.button_confirm_visibility_setting).performClick();
        // The system hands the dialog's result back to the call screen.
        shadowOf(call).receiveResult(new Intent(call, SetCommentVisibilityAndPostDialog.class),
                shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        network(call, "voice_comment");
        App.waitFor(() -> readBack(call).stream().anyMatch(CallComment::hasVoiceRecording));
        CallComment voice = readBack(call).stream().filter(CallComment::hasVoiceRecording).findFirst().get();
        assertEquals(CallComment.CommentVisibility.PUBLIC, voice.getVisibility());
        // At least 2 seconds, matching the length of the written recording.
        assertTrue(voice.getVoiceDuration() >= 2);

        // The row is found through the adapter's index of the comment id rather than a fixed
        // position.
        row(call, ((CommentsAdapter) list(call).getAdapter()).indexOfComment(voice.getId()))
                .findViewById(R.id.comment_voice_play_button).performClick();
        // A one-element array lets the lambda below hand the player out.
        ExoPlayer[] player = new ExoPlayer[1];
        // The player's thread moves with the clock, so the clock goes on while waiting.
        App.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            player[0] = call.getCommentPresenter().getVoiceRecorder().getPlayer();
            // ExoPlayer's states run IDLE 1, BUFFERING 2, READY 3, ENDED 4, so >= READY also
            // accepts a clip that has already ended.
            return player[0] != null && player[0].getPlaybackState() >= Player.STATE_READY;
        });
        // The player's media item must point at the comment's audio URL from the server.
        assertEquals(voice.getAudioUrl(), player[0].getCurrentMediaItem().localConfiguration.uri.toString());
        assertNull(player[0].getPlayerError());
    }
}
