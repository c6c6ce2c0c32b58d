package io.gong.mobileapp.screens.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import io.gong.mobileapp.App;
import io.gong.mobileapp.Device;
import io.gong.mobileapp.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;


/**
 * Background playback: a call screen stopped while playing hands the player to AudioPlayerService,
 * which plays in the foreground with its notification; the exact alarm's receiver starts it too.
 */
@RunWith(Device.Runner.class)
public class AudioPlayerServiceTest {
    @Rule
    public final App.SignedIn session = new App.SignedIn();


    private static Intent nextPlayIntent() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if ("gong.ACTION_PLAY".equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void screenStoppedWhilePlayingStartsTheService() {
        CallScreenActivity screen = CallScreens.open("id=3101");
        CallScreens.click(screen, R.id.image_view_player_play_pause);
        // The system stops the screen (the user left it).
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(screen);

        Intent play = nextPlayIntent();
        assertEquals(3101, play.getLongExtra("gong.EXTRA_CALL_ID", 0));
        AudioPlayerService service = Robolectric.buildService(AudioPlayerService.class, play).create().startCommand(0, 1).get();
        App.waitFor(() -> shadowOf(service).getLastForegroundNotification() != null);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Globex discovery: fleet rollout", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(screen.getPlayerController().isPlaying());

        service.onStartCommand(new Intent("gong.ACTION_PAUSE"), 0, 2);
        assertFalse(screen.getPlayerController().isPlaying());

        // When the service could not start in the background, an exact alarm's receiver starts it.
        new AlarmReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent("continue_playing_in_background").putExtras(play));
        assertEquals(3101, nextPlayIntent().getLongExtra("gong.EXTRA_CALL_ID", 0));
    }
}
