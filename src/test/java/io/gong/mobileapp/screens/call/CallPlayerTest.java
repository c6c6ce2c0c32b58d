package io.gong.mobileapp.screens.call;

import static io.gong.mobileapp.screens.call.CallScreens.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.gong.mobileapp.App;
import io.gong.mobileapp.Device;
import io.gong.mobileapp.R;
import io.gong.mobileapp.views.CallSeekBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;


/**
 * The call screen's player (GET v1/call/details): play, pause, +-15 s, next speaker, speed, the
 * seek bar and the speakers' timeline, read back from the screen's own player controller. Under
 * Robolectric the audio track takes the decoded call at once (audio output is the device's part),
 * so positions are read while the player is paused or before the clock moves on.
 */
@RunWith(Device.Runner.class)
public class CallPlayerTest {
    @Rule
    public final App.SignedIn session = new App.SignedIn();


    @Test
    public void controlsMoveThePlayer() {
        CallScreenActivity screen = CallScreens.open("id=3101");
        CallPlayerController player = screen.getPlayerController();
        assertEquals("10:00", ((TextView) screen.findViewById(R.id.text_view_call_duration)).getText().toString());

        click(screen, R.id.image_view_player_play_pause);
        assertTrue(player.isPlaying());
        click(screen, R.id.image_view_player_next_15);
        click(screen, R.id.image_view_player_next_15);
        click(screen, R.id.image_view_player_back_15);
        assertEquals(15_000, player.getPosition());

        // Dana opens the call; Priya Shah speaks next, from 0:45.
        click(screen, R.id.image_view_player_next_speaker);
        assertEquals(45_000, player.getPosition());
        assertEquals("Priya Shah", ((TextView) screen.findViewById(R.id.text_view_speaker_name)).getText().toString());

        click(screen, R.id.text_view_player_playback_speed_up);
        assertEquals("1.25x", ((TextView) screen.findViewById(R.id.text_view_player_playback_speed)).getText().toString());
        assertEquals(1.25f, ExoPlayerManager.getInstance().getActivePlayer().getPlaybackParameters().speed, 0);

        CallSeekBar seekBar = screen.findViewById(R.id.call_seek_bar);
        tap(seekBar, seekBar.getWidth() * 0.75f, 10);
        assertEquals(seekBar.getProgress(), player.getPosition());
        assertTrue(player.getPosition() > 400_000);

        click(screen, R.id.image_view_player_play_pause);
        assertFalse(player.isPlaying());

        // In the speakers' timeline at 2:30, a tap on Lee's first talk seeks to its start (3:20).
        player.seekTo(150_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ViewGroup timeline = screen.findViewById(R.id.timeline_linear_layout);
        View leeRow = timeline.getChildAt(1);
        tap(timeline, timeline.getWidth() * 15 / 16f, leeRow.getTop() + leeRow.getHeight() / 2f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(200_000, player.getPosition(), 500);
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, x, y, 0));
    }
}
