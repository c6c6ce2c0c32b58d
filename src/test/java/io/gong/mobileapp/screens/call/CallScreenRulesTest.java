/*
 * Checks call screen rules that depend on timing and the server: an unknown call id, the play log
 * sent on leaving, the player's lower bound and top speed, and switching a video call's player.
 * The class swaps in RealTimeAudioTrack so that playback advances on Robolectric's clock and
 * playUntil stops near a position. It also swaps in the download manager shadow from the offline
 * downloads test. The play-log test reopens the call to check that playback resumes where the
 * logged span ended.
 */
package io.gong.mobileapp.screens.call;

import static io.gong.mobileapp.screens.call.CallScreens.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.gong.mobileapp.App;
import io.gong.mobileapp.Device;
import io.gong.mobileapp.R;
import io.gong.mobileapp.infra.scheduler.OfflineDownloadsTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Rules the call screen rests on: an unknown call, the play log, the player's limits, video and audio. */
@RunWith(Device.Runner.class)
@Config(shadows = {CallScreens.RealTimeAudioTrack.class, OfflineDownloadsTest.DeviceDownloadManager.class})
public class CallScreenRulesTest {
    @Rule
    public final App.SignedIn session = new App.SignedIn();

    @Test
    public void unknownCallClosesTheScreen() {
        // The call screen still opens for this id, then shows the not-found toast and finishes;
        // the wait ends once isFinishing is true.
        Activity screen = App.start(Uri.parse("https://app.company.example/call?id=999999"));
        assertEquals(CallScreenActivity.class, screen.getClass());
        App.waitFor(screen::isFinishing);
        assertEquals(screen.getString(R.string.call_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingTheScreenReportsWhatWasPlayed() throws InterruptedException {
        CallScreenActivity screen = CallScreens.open("id=3101");
        // Skipping ahead 15 s before playing makes the reported span start at 15 s or later, which
        // the check on start relies on.
        click(screen, R.id.image_view_player_next_15);
        CallScreens.playUntil(screen, 20_000);
        // The home item leaves the screen, which is what sends the report.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        // POST v1/system/report-play-log with the span played, in seconds of the call.
        App.waitFor(() -> !session.server.records("play-log").isEmpty());
        JsonObject log = JsonParser.parseString(session.server.records("play-log").get(0)).getAsJsonObject();
        assertEquals(3101, log.get("callId").getAsLong());
        JsonObject played = log.getAsJsonArray("playedSegments").get(0).getAsJsonObject();
        // Span times are float seconds while positions are milliseconds, so an end of 21.4 becomes
        // 21400 through round(end * 1000) below.
        float start = played.get("startTimeSec").getAsFloat();
        float end = played.get("endTimeSec").getAsFloat();
        // log.toString() is the failure message, so a failed check prints the whole recorded body.
        assertTrue(log.toString(), start >= 15 && end > start);
        // The call's next start begins where that span ended.
        assertEquals(Math.round(end * 1000), CallScreens.open("id=3101").getPlayerController().getPosition());
    }

    @Test
    public void playerLimitsAndVideoSwitch() {
        CallScreenActivity screen = CallScreens.open("id=3103");
        CallPlayerController player = screen.getPlayerController();
        // At position 0, going back 15 s holds at 0 rather than going negative.
        click(screen, R.id.image_view_player_back_15);
        assertEquals(0, player.getPosition());
        // One press goes from 1x to 1.25x, so seven equal steps would reach 2.75x; expecting 2.5x
        // shows that the speed stops at that limit.
        for (int i = 0; i < 7; i++) {
            click(screen, R.id.text_view_player_playback_speed_up);
        }
        assertEquals("2.5x", ((TextView) screen.findViewById(R.id.text_view_player_playback_speed)).getText().toString());

        // A video call switches to its video player at the same position and speed, and back.
        click(screen, R.id.image_view_player_next_15);
        shadowOf(screen).clickMenuItem(R.id.call_screen_show_video_action);
        // ExoPlayerManager is read through its single instance, so its player type and active
        // player's speed show the switch while the screen's controller keeps reporting the
        // position.
        assertEquals(ExoPlayerManager.PlayerType.VIDEO, ExoPlayerManager.getInstance().getPlayerType());
        assertEquals(15_000, player.getPosition());
        assertEquals(2.5f, ExoPlayerManager.getInstance().getActivePlayer().getPlaybackParameters().speed, 0);
        shadowOf(screen).clickMenuItem(R.id.call_screen_hide_video_action);
        assertEquals(ExoPlayerManager.PlayerType.AUDIO, ExoPlayerManager.getInstance().getPlayerType());
        assertEquals(15_000, player.getPosition());
    }
}
