package io.gong.mobileapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.network.ApiCallback;
import app.network.CachedResult;
import app.network.ServerConfig;
import app.server.api.ServerApi;
import app.util.PreferencesCache;

import auth.LoginResponse;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;

import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * Starts the app as a device does: the launcher (or a link) opens StartupActivity from the
 * manifest, and each activity the app then starts is created in turn. Returns the last one.
 */
public final class App {
    private App() {
    }

    /**
     * A fresh server stand-in, reached through the app's own environment setting (ServerConfig's
     * LOCAL environment, whose URL the system property gives).
     */
    public static StubServer server() {
        StubServer server = StubServer.start(0);
        System.setProperty(ServerConfig.LOCAL_SERVER_URL_PROPERTY, server.baseUrl());
        ServerConfig.setEnvironment(ServerConfig.ServerEnvironment.LOCAL);
        return server;
    }

    /** Signs in as the e-mail screen does: POST v1/user/login, then AppModel.onLogin. */
    public static void signIn(String email, String password) {
        Device.setUp();
        LoginResponse[] response = new LoginResponse[1];
        VolleyError[] error = new VolleyError[1];
        ServerApi.getInstance().loginWithPassword(email, password, null, false, new ApiCallback<CachedResult<LoginResponse>>() {
            @Override
            protected void onSuccess(CachedResult<LoginResponse> result, boolean cached) {
                response[0] = result.getValue();
            }

            @Override
            protected void onError(VolleyError volleyError, boolean cachedResultDelivered, boolean isAuthError) {
                error[0] = volleyError;
            }
        });
        waitFor(() -> response[0] != null || error[0] != null);
        if (response[0] == null) {
            throw new AssertionError("sign-in failed", error[0]);
        }
        AppModel.getInstance().onLogin(response[0]);
        PreferencesCache.getInstance().markOnBoardingCompleted();
    }

    /** Runs the main looper (where Volley delivers) until the condition holds; 30 s at most (a loaded machine is slow). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Device.reportNetwork();
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Activity start(Uri link) {
        Device.setUp();
        Intent intent = link == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, link);
        intent.setClass(RuntimeEnvironment.getApplication(), StartupActivity.class);
        return follow(Robolectric.buildActivity(StartupActivity.class, intent).setup().get());
    }

    /** Creates every activity started since, in order, and returns the last one reached. */
    @SuppressWarnings("unchecked")
    public static Activity follow(Activity current) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        // An intent for another app (a browser, the store) has no component: the app's part ends there.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()) != null
                && next.getComponent() != null) {
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            try {
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                current = Robolectric.buildActivity(type, next).setup().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return current;
    }

    /** The value a server call delivers into the future, once it has come. */
    public static <T> T value(RequestFuture<CachedResult<T>> future) {
        waitFor(future::isDone);
        try {
            return future.get().getValue();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The shown text view below view whose text is text, or null. */
    public static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text) && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A test's session: before each test the server stand-in starts and Dana signs in; after it the stand-in stops. */
    public static final class SignedIn extends ExternalResource {
        public StubServer server;

        @Override
        protected void before() {
            Device.setUp();
            server = server();
            signIn("dana@acme.example", "dana-pass-1");
        }

        @Override
        protected void after() {
            server.stop();
        }
    }
}
