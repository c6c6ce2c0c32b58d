/*
 * Hands a push token and push messages straight to the app's Firebase messaging service and checks
 * the results. A new token must show up in the stub server's push-registration records. A data
 * message with link, title and body must become exactly one notification whose tap opens the call
 * screen for the linked id, and a message with no data must post none. signedInService prepares
 * the device, its Android id and a signed-in user before creating the service.
 */
package io.gong.mobileapp.infra.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.provider.Settings;

import com.google.firebase.messaging.RemoteMessage;

import io.gong.mobileapp.App;
import io.gong.mobileapp.Device;
import io.gong.mobileapp.screens.call.CallScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * Push messages and tokens as the device's Firebase service delivers them to the app's service
 * (onNewToken, onMessageReceived).
 */
@RunWith(Device.Runner.class)
public class GongFcmServiceTest {

    /**
     * Device setup and sign-in happen before the service is created, so the service starts on a
     * prepared, signed-in device.
     */
    private static GongFcmService signedInService() {
        Device.setUp();
        // A device has an Android id (the app registers its token under it); Robolectric's has none.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e0c3d9b7f2468");
        App.signIn("dana@acme.example", "dana-pass-1");
        return Robolectric.setupService(GongFcmService.class);
    }

    @Test
    public void newTokenIsRegisteredWithTheServer() {
        // The stub server is started before signedInService signs in.
        StubServer server = App.server();
        signedInService().onNewToken("fcm-token-1");
        // Registration happens asynchronously, so the test polls until a record contains the token
        // in quotes, as a JSON string value.
        App.waitFor(() -> server.records("push-registration").stream().anyMatch(r -> r.contains("\"fcm-token-1\"")));
        server.stop();
    }

    @Test
    public void dataMessageBecomesANotificationWhoseTapOpensItsLink() {
        StubServer server = App.server();
        signedInService().onMessageReceived(new RemoteMessage.Builder("000000000000@fcm.googleapis.com")
                .addData("link", "https://app.company.example/call?id=3101")
                .addData("title", "Lee Park commented")
                .addData("body", "Pricing looks right")
                .addData("subText", "Globex discovery")
                .build());

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification, so the one message was not posted twice.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Lee Park commented", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Pricing looks right", notification.extras.getString(Notification.EXTRA_TEXT));

        // The tap intent must target an activity; sending it starts that activity, which
        // App.follow(null) then returns.
        assertTrue(shadowOf(notification.contentIntent).isActivity());
        try {
            notification.contentIntent.send();
        } catch (Exception e) {
            // send declares a checked exception, rethrown as an AssertionError so the test fails.
            throw new AssertionError(e);
        }
        Activity reached = App.follow(null);
        assertEquals(CallScreenActivity.class, reached.getClass());
        // The id query parameter of the link, 3101, reaches the call screen as a long extra; the
        // default 0 would mean it was missing.
        assertEquals(3101L, reached.getIntent().getLongExtra(CallScreenActivity.EXTRA_CALL_ID, 0));
        server.stop();
    }

    @Test
    public void messageWithoutDataShowsNoNotification() {
        // Here the service is built with no device setup or sign-in, and the message carries no
        // data at all.
        Robolectric.setupService(GongFcmService.class).onMessageReceived(new RemoteMessage.Builder("000000000000@fcm.googleapis.com").build());
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }
}
