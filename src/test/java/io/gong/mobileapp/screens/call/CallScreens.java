package io.gong.mobileapp.screens.call;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import io.gong.mobileapp.App;
import io.gong.mobileapp.R;

import java.time.Duration;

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

    /**
     * Plays the call until its position passes toMs. Robolectric's audio track takes all audio at
     * once, so the player could run through all it has buffered before the screen hears that it
     * plays; each write is held 1 ms meanwhile.
     */
    public static void playUntil(CallScreenActivity screen, long toMs) throws InterruptedException {
        ShadowAudioTrack.OnAudioDataWrittenListener pace = (track, data, format) -> {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        };
        ShadowAudioTrack.addAudioDataListener(pace);
        try {
            click(screen, R.id.image_view_player_play_pause);
            for (int i = 0; i < 300 && screen.getPlayerController().getPosition() <= toMs; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
            }
        } finally {
            ShadowAudioTrack.removeAudioDataListener(pace);
        }
    }
}
