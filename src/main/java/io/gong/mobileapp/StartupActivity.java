/*
 * Routes each app launch. The device must first pass the security and Play Services checks, and
 * the incoming intent is then handed to the deep-link manager. Its completion callback chooses
 * between onboarding, sign-in, entering the app directly, or refreshing the access token before
 * entering.
 */
package io.gong.mobileapp;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.analytics2.AnalyticsManager;
import app.analytics2.ItemImpressionProperty;
import app.deeplink.DeepLinkManager;
import app.network.ApiCallback;
import app.network.CachedResult;
import app.server.api.ServerApi;
import app.util.AppLog;
import app.util.AppUtils;
import app.util.PreferencesCache;

import auth.RefreshTokenResponse;

import com.android.volley.VolleyError;
import com.segment.analytics.Properties;

import flags.SessionRefresher;

import io.gong.mobileapp.screens.login.SignInActivity;
import io.gong.mobileapp.screens.main.GongMainActivity;
import io.gong.mobileapp.screens.onboarding.OnBoardingActivity;

public class StartupActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLog.debug("StartupActivity starting...");

        // A failed check finishes without any routing.
        if (!runSecurityChecks()) {
            finish();
            return;
        }

        if (!AppUtils.checkPlayServices(this)) {
            AppLog.error("Google Play Service not available - exiting...");
            finish();
            return;
        }

        // checkSession runs as the completion callback, so any pending deep link is already
        // recorded when trackAppStart and enterApp read it.
        DeepLinkManager.getInstance().handleIntent(getIntent(), this::checkSession);
    }

    private void checkSession() {
        SessionRefresher.checkSessionState();
        trackAppStart();

        if (!PreferencesCache.getInstance().isOnBoardingCompleted()) {
            // Onboarding is shown only when it was never completed and no token is stored; a
            // stored token means the user signed in before, so the flag is set and routing
            // continues.
            if (TextUtils.isEmpty(PreferencesCache.getInstance().getAccessToken())) {
                OnBoardingActivity.start(this);
                finish();
                return;
            } else {
                PreferencesCache.getInstance().markOnBoardingCompleted();
            }
        }

        // A stored user with a token valid for more than an hour enters directly. Otherwise the
        // token is refreshed first, and that includes developer options being on or a missing or
        // undecodable token.
        if (AppModel.getInstance().getUser() == null) {
            navigateToSignIn();
        } else if (AppModel.getInstance().isTokenExpiringSoon()) {
            enterApp();
        } else {
            refreshAccessToken();
        }
    }

    private void refreshAccessToken() {
        AppLog.debug("Access token expired - attempting to refresh...");
        ApiCallback<CachedResult<auth.RefreshTokenResponse>> refreshTokenApiCallback = new ApiCallback<CachedResult<auth.RefreshTokenResponse>>() {
            @Override
            protected void onError(VolleyError volleyError, boolean cachedResultDelivered, boolean isAuthError) {
                if (isAuthError) {
                    AppLog.warn("Refresh was unauthorized by the server");
                    returnToSignIn(StartupActivity.this);
                } else {
                    AppLog.error("Failed to refresh token - allow opening the app");
                    navigateToMain(StartupActivity.this);
                }
            }

            @Override
            protected void onSuccess(CachedResult<auth.RefreshTokenResponse> result, boolean isCachedValue) {
                navigateToMain(StartupActivity.this);
            }
        };
        ServerApi.getInstance().refreshAccessToken(refreshTokenApiCallback, refreshTokenApiCallback);
    }

    private boolean runSecurityChecks() {
        long startTimeNanos = System.nanoTime();

        // Emulators skip every check, including the screen-lock check.
        if (AppUtils.isEmulator()) {
            AppLog.debug("Skipping security checks (detected DEBUG mode or emulator device)");
            return true;
        }

        if (AppUtils.isRootDetected(getApplicationContext())) {
            AppUtils.logRootDetection(getApplicationContext());
            // A root signal alone is not fatal: the app exits only when passesRootCheck also
            // fails, and otherwise continues after logging a report.
            if (!AppUtils.passesRootCheck(getApplicationContext())) {
                Toast.makeText(this, R.string.error_rooted_device, Toast.LENGTH_LONG).show();
                AppLog.logException(new RuntimeException("Detected rooted device - exiting..."));
                return false;
            } else {
                AppLog.logException(new RuntimeException("Detected dangerous props. Allowing app to run"));
            }
        }

        if (!AppUtils.isDeviceSecure(this)) {
            Toast.makeText(this, R.string.error_no_password_protection_device, Toast.LENGTH_LONG).show();
            AppLog.error("Detected device without password protection - exiting...");
            return false;
        }

        AppLog.logTiming("Device security check completed", startTimeNanos);
        return true;
    }

    private boolean wasRestartedAfterUpdate() {
        // The flag is consumed, reset to false on the first read that finds it set, so only one
        // restart counts.
        boolean selfUpdateInProgress = PreferencesCache.getInstance().isSelfUpdateInProgress();
        if (selfUpdateInProgress) {
            PreferencesCache.getInstance().setSelfUpdateInProgress(false);
            AppLog.debug("Detected app restart after self-update");
        }
        return selfUpdateInProgress;
    }

    private void enterApp() {
        // Short-circuit order matters, because wasRestartedAfterUpdate, which clears its flag,
        // runs only when the task is not root and no deep link is pending; a launcher tap while
        // the app is already running only closes this activity.
        if (isTaskRoot() || hasPendingNavigation() || wasRestartedAfterUpdate()) {
            GongMainActivity.start(this, false);
        } else {
            AppLog.warn("App started but already running - ignoring (user probably clicked the launcher icon while app is in the background)");
        }
        finish();
    }

    private void trackAppStart() {
        Properties eventProperties = new Properties();
        // With a pending link, the source comes from the link and its path and JSON go in the url
        // property; without one, the source is launcher.
        if (DeepLinkManager.getInstance().hasPendingLink()) {
            eventProperties.put(ItemImpressionProperty.SOURCE_COMP.getName(), DeepLinkManager.getInstance().getSource());
            eventProperties.putUrl(DeepLinkManager.getInstance().getPendingPath() + " " + DeepLinkManager.getInstance().getPendingJson());
        } else {
            eventProperties.put(ItemImpressionProperty.SOURCE_COMP.getName(), "launcher");
        }
        AnalyticsManager.getInstance().screenWithProperties(StartupActivity.this.getClass(), eventProperties);
        AppLog.debug("App start trigger:" + eventProperties.get(ItemImpressionProperty.SOURCE_COMP.getName()));
    }

    private void navigateToSignIn() {
        SignInActivity.launch(StartupActivity.this);
        finish();
    }

    /**
     * These static helpers let the anonymous refresh callback reach this activity's private
     * routing methods.
     */
    static void navigateToMain(StartupActivity activity) {
        activity.enterApp();
    }

    static void returnToSignIn(StartupActivity activity) {
        activity.navigateToSignIn();
    }

    private boolean hasPendingNavigation() {
        return DeepLinkManager.getInstance().hasPendingLink();
    }

}
