/*
 * Exercises sign-in end to end through the UI against a fresh StubServer per test, with onboarding
 * marked done beforehand and the server stopped afterwards. Two helpers drive the email step and
 * then the password step, in that order, on a single SignInActivity. Other tests start SSO and
 * hand a return link to PostLoginCallbackActivity, or store a session with App.signIn before
 * App.start to check where startup lands. Server switches for maintenance and access-token
 * lifetime set each case. AppModel's user and PreferencesCache's access token are the state the
 * assertions read.
 */
package io.gong.mobileapp.screens.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import app.util.PreferencesCache;

import io.gong.mobileapp.App;
import io.gong.mobileapp.AppModel;
import io.gong.mobileapp.Device;
import io.gong.mobileapp.R;
import io.gong.mobileapp.screens.main.GongMainActivity;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Sign-in, the SSO return link, the stored session at start and sign-out, against the stand-in. */
@RunWith(Device.Runner.class)
public class SignInTest {
    private StubServer server;

    @Before
    public void setUp() {
        server = App.server();
        // Onboarding is marked done before any test starts the app, and continueWith expects
        // App.start(null) to show SignInActivity.
        PreferencesCache.getInstance().markOnBoardingCompleted();
    }

    @After
    public void tearDown() {
        // Tests that replace the server assign the new one to this field, so this stops whichever
        // server was last in use.
        server.stop();
    }

    /**
     * Starts signed out, types the email and presses continue. The same activity is returned
     * because the later steps appear on it.
     */
    private static Activity continueWith(String email) {
        Activity signIn = App.start(null);
        assertEquals(SignInActivity.class, signIn.getClass());
        ((EditText) signIn.findViewById(R.id.edit_text_email)).setText(email);
        signIn.findViewById(R.id.sign_in_continue_button).performClick();
        return signIn;
    }

    private static void enterPassword(Activity signIn, String password) {
        // Each view appears only after the previous step has been handled, and findViewById
        // returns null until then, so every wait must come before the click that follows it.
        App.waitFor(() -> signIn.findViewById(R.id.more_signin_gong) != null);
        signIn.findViewById(R.id.more_signin_gong).performClick();
        App.waitFor(() -> signIn.findViewById(R.id.password_input) != null);
        ((EditText) signIn.findViewById(R.id.password_input)).setText(password);
        signIn.findViewById(R.id.login_button).performClick();
    }

    @Test
    public void passwordSignInOpensTheMainScreen() {
        Activity signIn = continueWith("dana@acme.example");
        enterPassword(signIn, "dana-pass-1");
        // The user is set once the password is accepted. Following before that could still find
        // SignInActivity.
        App.waitFor(() -> AppModel.getInstance().getUser() != null);
        assertEquals(GongMainActivity.class, App.follow(signIn).getClass());
        assertEquals("dana@acme.example", AppModel.getInstance().getUser().getEmailAddress());
    }

    @Test
    public void wrongPasswordShowsTheCodesError() {
        Activity signIn = continueWith("dana@acme.example");
        enterPassword(signIn, "not-her-password");
        // The expected text is the app's string resource, not a server message, so editing that
        // resource changes what this test waits for.
        String expected = signIn.getString(R.string.login_wrong_email_and_password);
        App.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, AppModel.getInstance().getUser());
    }

    @Test
    public void emptyOrInvalidEmailIsRefused() {
        // Both an empty and a malformed address must disable continue and show email_required.
        // Each pass starts a new sign-in activity, so the two cases do not share state.
        for (String email : new String[]{"", "not-an-email"}) {
            Activity signIn = continueWith(email);
            assertFalse(signIn.findViewById(R.id.sign_in_continue_button).isEnabled());
            EditText input = signIn.findViewById(R.id.edit_text_email);
            assertEquals(signIn.getString(R.string.email_required), String.valueOf(input.getError()));
        }
    }

    @Test
    public void maintenanceShowsTheMaintenanceDialog() {
        // Maintenance is switched on before the email is submitted, so the continue step's request
        // is the one that meets it.
        server.setMaintenance(true);
        continueWith("dana@acme.example");
        App.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void ssoOpensTheProviderAndItsReturnLinkSignsIn() throws Exception {
        Activity signIn = App.start(null);
        signIn.findViewById(R.id.google_sso_button).performClick();
        App.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent customTab = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, customTab.getAction());

        // The browser follows the provider page to the app's return link.
        HttpURLConnection page = (HttpURLConnection) new URL(customTab.getData().toString()).openConnection(Proxy.NO_PROXY);
        // setInstanceFollowRedirects must be set before getHeaderField, because reading the header
        // opens the connection. With redirects left on, the return link would be fetched instead
        // of read from Location.
        page.setInstanceFollowRedirects(false);
        String returnLink = page.getHeaderField("Location");
        assertTrue(returnLink, returnLink.startsWith("gong://login_callback?"));
        // The return link is delivered to the callback activity as an ACTION_VIEW intent, the way
        // a browser hands a deep link back to the app.
        Activity callback = Robolectric.buildActivity(PostLoginCallbackActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(returnLink))).setup().get();
        App.waitFor(() -> AppModel.getInstance().getUser() != null);
        assertEquals(GongMainActivity.class, App.follow(callback).getClass());
    }

    @Test
    public void returnLinkWithAnErrorGoesBackToSignIn() {
        Activity signIn = App.start(null);
        signIn.findViewById(R.id.microsoft_sso_button).performClick();
        App.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // The provider intent is taken off the application's started-activity queue, so the queue
        // holds only what the callback starts next.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity callback = Robolectric.buildActivity(PostLoginCallbackActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("gong://login_callback?error=access_denied"))).setup().get();
        // A return link carrying an error parameter shows the bad-server-response toast already
        // during setup, before anything is followed.
        assertEquals(callback.getString(R.string.login_sso_bad_server_response), ShadowToast.getTextOfLatestToast());
        assertEquals(SignInActivity.class, App.follow(callback).getClass());
    }

    @Test
    public void storedSessionValidForAnHourEntersTheApp() {
        // In the session tests the first App.start(null) comes before App.signIn; the second start
        // is the one whose routing is checked.
        App.start(null);
        App.signIn("dana@acme.example", "dana-pass-1");
        // With the server's default token lifetime the stored session is used as is, and the
        // second start lands on the main activity directly.
        assertEquals(GongMainActivity.class, App.start(null).getClass());
    }

    @Test
    public void storedSessionExpiringSoonIsRefreshedFirst() {
        App.start(null);
        // A 600-second lifetime counts as expiring soon, so startup refreshes first. The test
        // proves this by waiting until the stored token differs from the one saved at sign-in.
        server.setAccessTokenTtlSeconds(600);
        App.signIn("dana@acme.example", "dana-pass-1");
        String shortToken = PreferencesCache.getInstance().getAccessToken();
        Activity startup = App.start(null);
        App.waitFor(() -> !shortToken.equals(PreferencesCache.getInstance().getAccessToken()));
        assertEquals(GongMainActivity.class, App.follow(startup).getClass());
    }

    @Test
    public void refreshRefusedReturnsToSignIn() {
        App.start(null);
        server.setAccessTokenTtlSeconds(60);
        App.signIn("dana@acme.example", "dana-pass-1");
        // Replacing the server drops the session that the 60-second token belongs to.
        server.stop();
        server = App.server(); // a server that knows no session: the refresh gets 401
        Activity reached = App.start(null);
        // On a loaded machine the refusal can come while App.start still follows the activities started.
        App.waitFor(() -> reached instanceof SignInActivity || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(SignInActivity.class, App.follow(reached).getClass());
    }

    @Test
    public void tokenStillRefusedAfterARefreshEndsAtSignIn() {
        App.start(null);
        server.setAccessTokenTtlSeconds(0); // every token is refused at once, yet each refresh succeeds
        App.signIn("dana@acme.example", "dana-pass-1");
        Activity[] reached = {App.start(null)};
        // Startup refreshes and enters the app; its first request gets 401 again after a refresh.
        App.waitFor(() -> (reached[0] = App.follow(reached[0])) instanceof SignInActivity);
    }

    @Test
    public void signOutClearsTheUserAndReturnsToSignIn() {
        App.start(null);
        App.signIn("dana@acme.example", "dana-pass-1");
        Activity main = App.start(null);
        // logout returns to sign-in and clears the user at once, while its server request arrives
        // later. That is why the logout record is checked last, with a wait.
        AppModel.getInstance().logout(main);
        assertEquals(SignInActivity.class, App.follow(main).getClass());
        assertEquals(null, AppModel.getInstance().getUser());
        App.waitFor(() -> !server.records("logout").isEmpty());
    }
}
