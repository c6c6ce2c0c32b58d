/*
 * Tests the more tab of the main screen and the screens its entries open. startOnMoreTab sets up
 * the device, server and sign-in, switches the bottom navigation to the more tab and returns the
 * preference fragment inside the tab's fragment tagged f3. open clicks one preference and returns
 * the preference fragment of the screen it started; confirm presses the positive button of the
 * latest dialog. Results are checked through AppModel, PreferencesCache, ServerConfig and
 * WorkManager, and serverSettings reads the notification settings straight from the server through
 * ServerApi.
 */
package io.gong.mobileapp.screens.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.network.ApiCallback;
import app.network.CachedResult;
import app.network.ServerConfig;
import app.server.api.ServerApi;
import app.styleable.Broadcasts;
import app.util.PreferencesCache;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import io.gong.mobileapp.App;
import io.gong.mobileapp.AppModel;
import io.gong.mobileapp.Device;
import io.gong.mobileapp.R;
import io.gong.mobileapp.model.user.NotificationSettings;
import io.gong.mobileapp.screens.login.SignInActivity;
import io.gong.mobileapp.screens.main.GongMainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The more tab from the app's start: its page and the screens its entries open. */
@RunWith(Device.Runner.class)
public class MoreTabTest {

    private static PreferenceFragmentCompat startOnMoreTab(String email, String password) {
        App.server();
        Device.setUp();
        Device.useTestWorkManager();
        App.signIn(email, password);
        FragmentActivity main = (FragmentActivity) App.start(null);
        ((BottomNavigationView) main.findViewById(R.id.main_bottom_navigation)).setSelectedItemId(R.id.action_more);
        // The tab fragment is found by its tag "f3"; its view must exist before its child fragment
        // manager holds the preferences fragment.
        App.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("f3").getView() != null);
        return (PreferenceFragmentCompat) main.getSupportFragmentManager().findFragmentByTag("f3")
                .getChildFragmentManager().findFragmentById(R.id.settings_fragments_container);
    }

    /** Taps an entry of the more page and returns the screen it opens (PreferencesActivity). */
    private static PreferenceFragmentCompat open(PreferenceFragmentCompat more, String key) {
        // The screen is followed from the more fragment's activity, since the click starts it from
        // there.
        more.findPreference(key).performClick();
        FragmentActivity screen = (FragmentActivity) App.follow(more.getActivity());
        return (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(R.id.preferences_fragment_container);
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.waitFor(() -> true);
    }

    @Test
    public void morePageShowsTheLibraryCounts() {
        PreferenceFragmentCompat more = startOnMoreTab("dana@acme.example", "dana-pass-1");
        // Waits until the title is no longer the plain library string, that is, until the counts
        // have loaded.
        App.waitFor(() -> !more.getString(R.string.library).contentEquals(more.findPreference("library").getTitle()));
        assertTrue(more.findPreference("library").getTitle().toString().matches("\\d+ folders?, \\d+ calls?"));
        // Developer options stay hidden until unlocked by the version taps tested below.
        assertFalse(more.findPreference("developer_options").isVisible());
    }

    @Test
    public void profileSwitchesWorkspaceAndLogsOut() {
        PreferenceFragmentCompat profile = open(startOnMoreTab("dana@acme.example", "dana-pass-1"), "profile");
        assertEquals("Dana Reyes", profile.findPreference("full_name").getSummary().toString());
        List<Intent> refreshes = new ArrayList<>();
        // The receiver is registered before the switch so the DATA_REFRESH broadcast it triggers
        // is not missed.
        LocalBroadcastManager.getInstance(profile.getContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshes.add(intent);
            }
        }, new IntentFilter(Broadcasts.DATA_REFRESH));
        ListPreference workspace = profile.findPreference("workspace");
        // The second entry value is another workspace, as its ID in text.
        String other = workspace.getEntryValues()[1].toString();
        // callChangeListener runs the preference's listener as a user choice would; true means the
        // change is accepted.
        assertTrue(workspace.callChangeListener(other));
        App.waitFor(() -> !refreshes.isEmpty());
        // The entry value parsed as a long must now be the app's workspace ID.
        assertEquals(Long.parseLong(other), AppModel.getInstance().getWorkspaceId());

        profile.findPreference("logout").performClick();
        confirm();
        // Confirming the logout clears the user, and the next screen must be sign-in.
        assertEquals(null, AppModel.getInstance().getUser());
        assertEquals(SignInActivity.class, App.follow(profile.getActivity()).getClass());
    }

    @Test
    public void notificationSwitchesShowAndChangeTheServersSettings() throws Exception {
        PreferenceFragmentCompat settings = open(startOnMoreTab("dana@acme.example", "dana-pass-1"), "notifications");
        SwitchPreferenceCompat shared = settings.findPreference("notification_call_shared");
        // The server's current value is read first so the test works whichever state the test data
        // starts in.
        boolean before = serverSettings().isCallSharedEnabled();
        assertEquals(before, shared.isChecked());
        shared.performClick();
        // The change is queued as work tagged register_user_fcm_token; each queued item is
        // released so it can reach the server.
        for (WorkInfo queued : WorkManager.getInstance(settings.getContext()).getWorkInfosByTag("register_user_fcm_token").get()) {
            WorkManagerTestInitHelper.getTestDriver(settings.getContext()).setAllConstraintsMet(queued.getId());
        }
        // Waits for the server's value to flip before checking that the switch shows the new
        // state.
        App.waitFor(() -> serverSettings().isCallSharedEnabled() != before);
        assertEquals(!before, shared.isChecked());
    }

    @Test
    public void notificationSwitchesAreDisabledWhenTheSettingsCannotBeFetched() throws Exception {
        PreferenceFragmentCompat more = startOnMoreTab("dana@acme.example", "dana-pass-1");
        // Maintenance starts after the more tab has loaded but before the notifications screen
        // opens, so only the settings fetch fails.
        App.server().setMaintenance(true); // the app now reaches a stand-in that answers 503
        PreferenceFragmentCompat settings = open(more, "notifications");
        SwitchPreferenceCompat shared = settings.findPreference("notification_call_shared");
        App.waitFor(() -> !shared.isEnabled());
        for (String key : new String[]{"notification_feedback_requested", "notification_new_comment", "notification_comment_mention"}) {
            assertFalse(key, settings.findPreference(key).isEnabled());
        }
        // A click on the disabled switch must queue no work.
        shared.performClick();
        assertTrue(WorkManager.getInstance(settings.getContext()).getWorkInfosByTag("register_user_fcm_token").get().isEmpty());
    }

    private static NotificationSettings serverSettings() {
        // Bridges the callback API into a future: success completes it with the result and errors
        // complete it with the VolleyError, and the cached flags are ignored.
        RequestFuture<CachedResult<NotificationSettings>> future = RequestFuture.newFuture();
        ServerApi.getInstance().getPushNotificationSettings(new ApiCallback<CachedResult<NotificationSettings>>() {
            @Override
            protected void onSuccess(CachedResult<NotificationSettings> result, boolean cached) {
                future.onResponse(result);
            }

            @Override
            protected void onError(VolleyError error, boolean cached, boolean authError) {
                future.onErrorResponse(error);
            }
        });
        // App.value waits for the future and returns the fetched settings.
        return App.value(future);
    }

    @Test
    public void internalUserChangesTheServerEnvironmentAndIsLoggedOut() {
        PreferenceFragmentCompat environment = open(startOnMoreTab("sam@internal.example", "sam-pass-9"), "settings");
        ListPreference servers = environment.findPreference("environment");
        assertEquals(ServerConfig.ServerEnvironment.LOCAL.name(), servers.getValue());
        // Choosing the current environment returns false and opens no dialog.
        assertFalse(servers.callChangeListener(ServerConfig.ServerEnvironment.LOCAL.name()));
        assertEquals(null, ShadowDialog.getLatestDialog());
        // Choosing another environment asks for confirmation first; only after confirm does
        // ServerConfig change and the user get logged out.
        servers.callChangeListener(ServerConfig.ServerEnvironment.PRODUCTION.name());
        confirm();
        assertEquals(ServerConfig.ServerEnvironment.PRODUCTION, ServerConfig.getEnvironment());
        assertEquals(null, AppModel.getInstance().getUser());
    }

    @Test
    public void otherUsersGetNoEnvironmentChoice() {
        PreferenceFragmentCompat environment = open(startOnMoreTab("dana@acme.example", "dana-pass-1"), "settings");
        assertFalse(environment.findPreference("environment").isVisible());
    }

    @Test
    public void sevenVersionTapsOpenDeveloperOptionsToImpersonateAndStop() {
        PreferenceFragmentCompat more = startOnMoreTab("sam@internal.example", "sam-pass-9");
        // Seven taps on the version entry make the developer options entry visible.
        for (int tap = 0; tap < 7; tap++) {
            more.findPreference("version").performClick();
        }
        assertTrue(more.findPreference("developer_options").isVisible());
        // The current access token is kept to show later that impersonation replaced it.
        String samsToken = PreferencesCache.getInstance().getAccessToken();

        PreferenceFragmentCompat options = open(more, "developer_options");
        options.findPreference("impersonate").performClick();
        ((EditText) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.custom)).getChildAt(0)).setText("7001");
        confirm();
        App.waitFor(() -> PreferencesCache.getInstance().isDeveloperOptionsEnabled());
        assertNotEquals(samsToken, PreferencesCache.getInstance().getAccessToken());
        assertEquals(GongMainActivity.class, App.follow(options.getActivity()).getClass());
        // The restarted main screen shows Dana, in her first workspace.
        App.waitFor(() -> "Dana Reyes".equals(AppModel.getInstance().getUser().getFullName()));
        // After the restart the selected workspace is 101, the impersonated user's first one.
        assertEquals(101, PreferencesCache.getInstance().getSelectedWorkspaceId());

        // Tapping impersonate again, with the mode on, stops it: the flag clears and the main
        // screen restarts as the internal user.
        options.findPreference("impersonate").performClick();
        App.waitFor(() -> !PreferencesCache.getInstance().isDeveloperOptionsEnabled());
        assertEquals(GongMainActivity.class, App.follow(options.getActivity()).getClass());
        App.waitFor(() -> "Sam Quinn".equals(AppModel.getInstance().getUser().getFullName()));
    }

    @Test
    public void helpOpensTheGuideTheLicencesAndAFeedbackMailWithDeviceInfo() throws Exception {
        PreferenceFragmentCompat help = open(startOnMoreTab("dana@acme.example", "dana-pass-1"), "help");
        Activity screen = help.getActivity();
        help.findPreference("getting_started").performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(screen).getNextStartedActivity().getAction());
        help.findPreference("acknowledgements").performClick();
        assertEquals(OssLicensesMenuActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // The device has a mail app.
        ResolveInfo mail = new ResolveInfo();
        // Registers a mail app that resolves an ACTION_SENDTO mailto intent, so the feedback entry
        // finds a handler to start.
        mail.activityInfo = new android.content.pm.ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "Compose";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mail);
        help.findPreference("send_feedback").performClick();
        Intent email = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        Uri attachment = email.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is a content Uri under the app's provider authority.
        assertEquals("io.gong.mobileapp.provider", attachment.getAuthority());
        // The feedback entry writes info.txt to the external cache directory; it must hold the
        // signed-in user's ID.
        String info = new String(Files.readAllBytes(new File(screen.getExternalCacheDir(), "info.txt").toPath()));
        assertTrue(info.contains("User ID: 7001"));
    }
}
