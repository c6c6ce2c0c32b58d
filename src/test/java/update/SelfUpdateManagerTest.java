/*
 * Checks what the main screen does after the app-update service answers. PlayStore is a Binder
 * registered with Robolectric, so a bind to the update-service intent reaches its onTransact.
 * onTransact answers the caller's callback with a Bundle built from offeredVersion and counts each
 * request. When version 2 is offered, one test follows notification 1002 through its tap into
 * GongMainActivity, the launched update flow, the notification's removal and the stored
 * in-progress flag. When nothing is offered, the other test waits for at least one request and
 * checks that no notification appeared.
 */
package update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.util.PreferencesCache;

import io.gong.mobileapp.App;
import io.gong.mobileapp.Device;
import io.gong.mobileapp.screens.main.GongMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServer;

/** The in-app update as the main screen starts it, against a Play Store stand-in. */
@RunWith(Device.Runner.class)
public class SelfUpdateManagerTest {

    /**
     * The device's Play Store as the app-update library reaches it: its update service answers
     * requestUpdateInfo with an update only when the test offers one.
     */
    static final class PlayStore extends Binder {
        /**
         * An immutable activity PendingIntent with action store.UPDATE; it is returned as
         * blocking.intent and later compared with the IntentSender the activity launches.
         */
        final PendingIntent updateFlow;
        /**
         * Left at 0 unless a test sets it; 0 makes the reply carry availability 1 and no blocking
         * intent.
         */
        int offeredVersion;
        /**
         * Lets a test wait until the app has asked at least once, even when the answer leads to
         * nothing visible.
         */
        int requests;

        PlayStore(Application app) {
            updateFlow = PendingIntent.getActivity(app, 0, new Intent("store.UPDATE").setPackage("com.android.vending"), PendingIntent.FLAG_IMMUTABLE);
            // From here on, binding to this action in this package connects to this Binder, so the
            // app's service calls are handled in-process by onTransact.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.google.android.play.core.install.BIND_UPDATE_SERVICE").setPackage("com.android.vending"),
                    new ComponentName("com.android.vending", "store.UpdateService"), this);
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The request is read in a fixed order: token, a string, an optional Bundle, then the
            // callback binder. Each earlier field must be consumed so that readStrongBinder lands
            // on the callback.
            data.enforceInterface("com.google.android.play.core.appupdate.protocol.IAppUpdateService");
            data.readString();
            // A nonzero int means a Bundle follows; it is parsed only to move past it.
            if (data.readInt() != 0) {
                Bundle.CREATOR.createFromParcel(data);
            }
            IBinder callback = data.readStrongBinder();
            requests++;
            Bundle info = new Bundle();
            info.putInt("error.code", 0);
            // With offeredVersion 2, the Bundle carries availability 2 and version.code 2; with 0,
            // it carries availability 1 and version.code 0.
            info.putInt("update.availability", offeredVersion > 0 ? 2 : 1);
            info.putInt("version.code", offeredVersion);
            info.putInt("install.status", 0);
            if (offeredVersion > 0) {
                info.putParcelable("blocking.intent", updateFlow);
            }
            Parcel answer = Parcel.obtain();
            answer.writeInterfaceToken("com.google.android.play.core.appupdate.protocol.IAppUpdateServiceCallback");
            // The 1 marks the Bundle that follows as present, the same convention as the flag read
            // above.
            answer.writeInt(1);
            info.writeToParcel(answer, 0);
            // The call is one-way, so it does not wait for the callback to finish, and the null
            // reply parcel is allowed.
            callback.transact(2, answer, null, IBinder.FLAG_ONEWAY);
            // The Parcel came from the pool by obtain(), so it is handed back once the transaction
            // has been sent.
            answer.recycle();
            return true;
        }
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Registers the PlayStore before the test calls App.start, so the app's first bind already
     * finds it.
     */
    private static PlayStore signedInDevice() {
        Device.setUp();
        App.signIn("dana@acme.example", "dana-pass-1");
        return new PlayStore(RuntimeEnvironment.getApplication());
    }

    @Test
    public void availableUpdateShowsNotificationWhoseTapStartsTheUpdateFlow() throws Exception {
        StubServer server = App.server();
        PlayStore store = signedInDevice();
        store.offeredVersion = 2;
        App.start(null);
        // The notification is posted some time after start, so it is polled for.
        App.waitFor(() -> shadowOf(notifications()).getNotification(1002) != null);

        Notification notification = shadowOf(notifications()).getNotification(1002);
        // Sending the content intent acts like a tap; Robolectric records the resulting activity
        // start instead of running it, so the test fetches the intent and builds the activity from
        // it.
        notification.contentIntent.send();
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GongMainActivity.class.getName(), tap.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, the point where it handles
        // the tapped intent.
        Activity main = Robolectric.buildActivity(GongMainActivity.class, tap).setup().get();
        App.waitFor(() -> shadowOf(main).getLastIntentSenderRequest() != null);
        ShadowActivity.IntentSenderRequest flow = shadowOf(main).getLastIntentSenderRequest();
        assertEquals(store.updateFlow.getIntentSender(), flow.intentSender);
        assertEquals(1000, flow.requestCode);
        // The update flow's own store.UPDATE intent is also recorded as a started activity, which
        // shows that the flow was actually launched.
        assertEquals("store.UPDATE", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        // Once the flow has begun, the notification must be gone and the in-progress flag must be
        // stored.
        assertNull(shadowOf(notifications()).getNotification(1002));
        assertTrue(PreferencesCache.getInstance().isSelfUpdateInProgress());
        server.stop();
    }

    @Test
    public void noUpdateShowsNothing() {
        StubServer server = App.server();
        PlayStore store = signedInDevice();
        App.start(null);
        // With nothing offered, no notification is ever posted, so waiting for one would never
        // end; waiting for a request shows that the check ran before absence is asserted.
        App.waitFor(() -> store.requests > 0);
        assertNull(shadowOf(notifications()).getNotification(1002));
        server.stop();
    }
}
