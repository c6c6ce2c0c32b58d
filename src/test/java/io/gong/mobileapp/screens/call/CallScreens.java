package io.gong.mobileapp.screens.call;

import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import io.gong.mobileapp.App;
import io.gong.mobileapp.R;

import java.nio.ByteBuffer;
import java.time.Duration;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/** Opens the call screen as a call link does, waits until the call's details have loaded, and plays the call. */
public final class CallScreens {
    private CallScreens() {
    }

    public static CallScreenActivity open(String linkQuery) {
        CallScreenActivity screen = (CallScreenActivity) App.start(Uri.parse("https://app.company.example/call?" + linkQuery));
        App.waitFor(() -> screen.getViewModel().getCallDetails().getValue() != null);
        return screen;
    }

    public static void click(CallScreenActivity screen, int id) {
        screen.findViewById(id).performClick();
    }

    /** Plays the call until its position passes toMs (on Robolectric's clock, with RealTimeAudioTrack). */
    public static void playUntil(CallScreenActivity screen, long toMs) throws InterruptedException {
        click(screen, R.id.image_view_player_play_pause);
        for (int i = 0; i < 300 && screen.getPlayerController().getPosition() <= toMs; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    /**
     * Robolectric's audio track takes all the audio it is given at once and counts it as played, so
     * the player can run through a whole call before the screen hears that it plays. A device's
     * track holds one buffer and plays it in real time; this one does so on Robolectric's clock.
     * Tests that play a call use it with @Config(shadows = CallScreens.RealTimeAudioTrack.class).
     */
    @Implements(AudioTrack.class)
    public static class RealTimeAudioTrack extends ShadowAudioTrack {
        @RealObject
        private AudioTrack track;
        private long writtenFrames;
        private long playedFrames;
        private long clockMs = -1;

        @Implementation(minSdk = 29)
        @Override
        protected int native_write_native_bytes(ByteBuffer data, int position, int size, int format, boolean blocking) {
            return wrote(super.native_write_native_bytes(data, position, room(size), format, blocking));
        }

        @Implementation
        @Override
        protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
            return wrote(super.native_write_byte(data, offset, room(size), format, blocking));
        }

        @Implementation
        @Override
        protected int getPlaybackHeadPosition() {
            advance();
            return (int) playedFrames;
        }

        @Implementation
        @Override
        protected void flush() {
            super.flush();
            writtenFrames = 0;
            playedFrames = 0;
        }

        private int frameSize() {
            int encoding = track.getAudioFormat();
            int bytes = encoding == AudioFormat.ENCODING_PCM_8BIT ? 1 : encoding == AudioFormat.ENCODING_PCM_FLOAT ? 4 : 2;
            return bytes * track.getChannelCount();
        }

        /** As many bytes of size as the buffer has room for. */
        private int room(int size) {
            advance();
            long free = track.getBufferSizeInFrames() - (writtenFrames - playedFrames);
            return (int) Math.min(size, Math.max(0, free) * frameSize());
        }

        private int wrote(int bytes) {
            writtenFrames += Math.max(0, bytes) / frameSize();
            return bytes;
        }

        /** While the track plays, it plays what it holds for as long as the clock has moved on. */
        private void advance() {
            long now = SystemClock.uptimeMillis();
            if (clockMs >= 0 && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                playedFrames = Math.min(writtenFrames, playedFrames + (now - clockMs) * track.getSampleRate() / 1000);
            }
            clockMs = now;
        }
    }
}
