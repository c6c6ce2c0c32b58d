package io.gong.mobileapp.screens.call;

import static io.gong.mobileapp.screens.call.CallScreens.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.widget.TextView;

import io.gong.mobileapp.App;
import io.gong.mobileapp.Device;
import io.gong.mobileapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Rules the call screen rests on: an unknown call, the player's limits, video and audio. */
@RunWith(Device.Runner.class)
public class CallScreenRulesTest {
    private StubServer server;

    @Before
    public void signIn() {
        Device.setUp();
        server = App.server();
        App.signIn("dana@acme.example", "dana-pass-1");
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void unknownCallClosesTheScreen() {
        Activity screen = App.start(Uri.parse("https://app.company.example/call?id=999999"));
        assertEquals(CallScreenActivity.class, screen.getClass());
        App.waitFor(screen::isFinishing);
        assertEquals(screen.getString(R.string.call_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playerLimitsAndVideoSwitch() {
        CallScreenActivity screen = CallScreens.open("id=3103");
        CallPlayerController player = screen.getPlayerController();
        click(screen, R.id.image_view_player_back_15);
        assertEquals(0, player.getPosition());
        for (int i = 0; i < 7; i++) {
            click(screen, R.id.text_view_player_playback_speed_up);
        }
        assertEquals("2.5x", ((TextView) screen.findViewById(R.id.text_view_player_playback_speed)).getText().toString());

        // A video call switches to its video player at the same position and speed, and back.
        click(screen, R.id.image_view_player_next_15);
        shadowOf(screen).clickMenuItem(R.id.call_screen_show_video_action);
        assertEquals(ExoPlayerManager.PlayerType.VIDEO, ExoPlayerManager.getInstance().getPlayerType());
        assertEquals(15_000, player.getPosition());
        assertEquals(2.5f, ExoPlayerManager.getInstance().getActivePlayer().getPlaybackParameters().speed, 0);
        shadowOf(screen).clickMenuItem(R.id.call_screen_hide_video_action);
        assertEquals(ExoPlayerManager.PlayerType.AUDIO, ExoPlayerManager.getInstance().getPlayerType());
        assertEquals(15_000, player.getPosition());
    }
}
