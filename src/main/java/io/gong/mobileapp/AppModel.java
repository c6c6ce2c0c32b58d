/*
 * Holds the signed-in user, the user list and the company settings for the process, each backed by
 * PreferencesCache and loaded from it lazily when the in-memory copy is null or empty, along with
 * device and build details. init must run before the first getInstance, because the constructor
 * refuses to build the singleton without the stored application context. Login and server
 * refreshes flow into setUser, setUsers and setCompanySettings. setUser validates the stored
 * workspace selection and may switch it, and a switch clears the request cache and downloads and
 * queues an offline sync.
 */
package io.gong.mobileapp;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;

import app.analytics2.AnalyticsManager;
import app.analytics2.SettingsScreenEvent;
import app.analytics2.WorkspaceProperty;
import app.network.ApiCallback;
import app.network.CachedResult;
import app.network.RequestManager;
import app.server.api.ServerApi;
import app.util.AppLog;
import app.util.AppUtils;
import app.util.PreferencesCache;

import auth.LoginResponse;

import com.android.volley.VolleyError;
import com.auth0.android.jwt.DecodeException;
import com.auth0.android.jwt.JWT;

import download.CallDownloadManager;

import flags.SessionRefresher;

import io.gong.mobileapp.infra.scheduler.WorkScheduler;
import io.gong.mobileapp.model.user.CompanySettings;
import io.gong.mobileapp.model.user.ExtendedUserDetails;
import io.gong.mobileapp.model.user.UserDetails;
import io.gong.mobileapp.model.user.UserSettings;
import io.gong.mobileapp.model.user.Workspace;
import io.gong.mobileapp.screens.login.SignInActivity;
import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class AppModel {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a reference to a
     * partly built instance.
     */
    private static volatile AppModel instance;
    private ExtendedUserDetails user;
    private List<UserDetails> users;
    private static volatile Context appContext;
    /**
     * A single thread, so queued user-list writes run one at a time in the order setUsers
     * submitted them.
     */
    private final ExecutorService executor;
    private CompanySettings companySettings;
    private static String deviceName;
    private static String deviceInfo;
    private static String versionName;
    private static long buildNumber;

    private AppModel() {
        // Fails fast when getInstance is called before init, since getDeviceId, getDeviceName and
        // workspace changes all read appContext.
        if (appContext == null) {
            throw new IllegalStateException("Must invoke AppModel.init() before calling AppModel.get()");
        }
        executor = Executors.newSingleThreadExecutor();
        users = new ArrayList<>();
    }

    private void saveTokens(String accessToken, String refreshToken) {
        // Each token is written only when it differs from the stored one, so a login with
        // unchanged tokens leaves preferences untouched.
        if (!accessToken.equals(PreferencesCache.getInstance().getAccessToken())) {
            AppLog.debug("Updating access token" + "" + "");
            PreferencesCache.getInstance().setAccessToken(accessToken);
        } else {
            AppLog.debug("No change detected to access token");
        }

        if (!refreshToken.equals(PreferencesCache.getInstance().getRefreshToken())) {
            AppLog.debug("Updating refresh token" + "" + "");
            PreferencesCache.getInstance().setRefreshToken(refreshToken);
        } else {
            AppLog.debug("No change detected to refresh token");
        }
    }

    private void validateWorkspace(List<Workspace> workspaceList) {
        if (workspaceList == null || workspaceList.isEmpty()) {
            AppLog.warn("Got empty workspace list! - clearing current workspace id for user");
            PreferencesCache.getInstance().clearSelectedWorkspaceId();
        } else {
            long selectedWorkspaceId = PreferencesCache.getInstance().getSelectedWorkspaceId();
            // The first entry is the fallback both for a first login (stored id -1) and for a
            // stored id missing from the list. For example, stored 7 with the list [3, 5] switches
            // to 3, while a stored id that is present is kept.
            Workspace defaultWorkspace = workspaceList.get(0);
            if (selectedWorkspaceId == -1) { // user logged in for the first time
                AppLog.debug("Detected user logged in for the first time - defaulting to first workspace available: " + defaultWorkspace.getWorkspaceName());
                // switchWorkspace checks the id through getUser(), which already returns the new
                // user because setUser assigns the field before calling here.
                switchWorkspace(defaultWorkspace.getWorkspaceId());
            } else if (!workspaceList.stream().filter(w -> matchesWorkspace(selectedWorkspaceId, w)).findAny().isPresent()) {
                AppLog.warn("Current workspace no longer exists for user - defaulting to first workspace available: " + defaultWorkspace.getWorkspaceName());
                switchWorkspace(defaultWorkspace.getWorkspaceId());
            }
            // else means workspace id isn't -1 and it exists in the workspace list -> no need to change selectedWorkspaceId
        }
    }

    private static boolean matchesWorkspace(long selectedWorkspaceId, Workspace w) {
        return selectedWorkspaceId == w.getWorkspaceId();
    }

    private static void applySecurityFlag() {
        boolean isEnhancedAppSecurity = SessionRefresher.isFeatureEnabled("enhance_app_security");
        if (isEnhancedAppSecurity) {
            AppLog.debug("Enhanced app security flag is enabled - setting useFlagSecure to true");
            PreferencesCache.getInstance().setUseFlagSecure(true);
        } else {
            PreferencesCache.getInstance().setUseFlagSecure(false);
        }
    }

    /**
     * The unsynchronized first check keeps later calls lock-free, and the second check inside the
     * lock stops two racing threads from both constructing.
     */
    public static AppModel getInstance() {
        if (instance == null) {
            synchronized (AppModel.class) {
                if (instance == null) {
                    instance = new AppModel();
                }
            }
        }
        return instance;
    }

    /**
     * Keeps the application context rather than the one passed in, so a passed Activity is not
     * retained, and reads the version code and names once.
     */
    static synchronized void init(Context context) {
        appContext = context.getApplicationContext();
        buildNumber = AppUtils.getAppVersionCode(appContext);
        deviceInfo = AppUtils.getAppVersionName(appContext);
        versionName = AppUtils.getVersionBase(appContext);
    }

    /**
     * Returns false with an error log when there is no user, when the user has no workspace list,
     * or when the id is not among its workspaces; the ids collected so far appear in that log.
     */
    private boolean isValidWorkspace(long workspaceId) {
        ExtendedUserDetails user = getUser();
        if (user == null) {
            AppLog.error("Ignoring attempt to set workspace - can't find userDetails in AppModel");
            return false;
        }
        if (user.getWorkspaces() == null) {
            AppLog.error("Ignoring attempt to set workspace - can't find userWorkspaces in userDetails");
            return false;
        }
        List<Long> workspaceIds = new ArrayList<>();
        for (Workspace workspace : getUser().getWorkspaces()) {
            workspaceIds.add(workspace.getWorkspaceId());
            if (workspace.getWorkspaceId() == workspaceId) {
                return true;
            }
        }
        AppLog.error("Ignoring attempt to set workspace - id(" + workspaceId + ") not part of the user defined workspaces: " + workspaceIds);
        return false;
    }

    /**
     * Runs on the executor thread; startTimeNanos comes from the caller, so the logged time
     * includes any wait in the queue.
     */
    private static void persistUsers(List<UserDetails> users, long startTimeNanos) {
        AppLog.debug("Persisting user list (" + users.size() + " users) to preferences...");
        PreferencesCache.getInstance().setUserList(users);
        AppLog.logTiming("Persisted user list (" + users.size() + " users)", startTimeNanos);
    }

    /**
     * Persists the new id first and sends the analytics event only for a change away from an
     * existing selection. The request cache is cleared, downloads are deleted and an offline sync
     * is queued on every change; for example, -1 to 42 skips the event but still clears the cache.
     */
    private void onWorkspaceChanged(long before, long after) {
        AppLog.debug("Workspace id change detected (" + before + " --> " + after + ")");
        PreferencesCache.getInstance().setSelectedWorkspaceId(after);

        if (before != -1) {
            notifyWorkspaceChanged(after);
        }
        RequestManager.INSTANCE.clearCache(appContext);
        CallDownloadManager.getInstance().deleteAllDownloads();
        WorkScheduler.enqueueOfflineSync(appContext, "workspace change");
    }

    private void notifyWorkspaceChanged(long workspaceId) {
        List<String> workspaceNames = new ArrayList<>();
        // Stays empty if no workspace has the id, while every workspace name is still collected
        // for the event.
        String currentWorkspaceName = "";
        for (Workspace workspace : getUser().getWorkspaces()) {
            if (workspace.getWorkspaceId() == workspaceId) {
                currentWorkspaceName = workspace.getWorkspaceName();
            }
            workspaceNames.add(workspace.getWorkspaceName());
        }
        AnalyticsManager.getInstance().trackEventWithTwoParams(SettingsScreenEvent.WORKSPACE_CHANGED, WorkspaceProperty.AVAILABLE_WORKSPACES, TextUtils.join(", ", workspaceNames), WorkspaceProperty.WORKSPACE_NAME,
                currentWorkspaceName);
    }

    /**
     * A null value clears the persisted settings and the field, so the next getCompanySettings
     * reads preferences again and falls back to defaults when none are stored.
     */
    public void setCompanySettings(CompanySettings companySettings) {
        if (companySettings != null) {
            PreferencesCache.getInstance().setCompanySettings(companySettings);
        } else {
            PreferencesCache.getInstance().clearCompanySettings();
        }
        this.companySettings = companySettings;
    }


    public void setUser(ExtendedUserDetails userDetails) {
        // Compares against getUser(), which may first load the stored user; an equal user returns
        // early and skips persistence, analytics, workspace validation and the security flag.
        if (Objects.equals(getUser(), userDetails)) {
            AppLog.debug("No change detected in current user");
            return;
        }
        this.user = userDetails;
        PreferencesCache.getInstance().setCurrentUser(userDetails);
        AnalyticsManager.getInstance().updateUserProperties(userDetails);
        validateWorkspace(userDetails.getWorkspaces());
        // The secure-window preference is rewritten from the feature flag on every user change, as
        // true or false.
        applySecurityFlag();
    }

    public void setUsers(List<UserDetails> users) {
        // The field switches immediately, so getUsers and findUser see the new list at once, while
        // the preference write happens later on the executor.
        this.users = users;
        AppLog.debug("Updated user list (" + users.size() + " users)");
        long startTimeNanos = System.nanoTime();
        executor.execute(() -> persistUsers(users, startTimeNanos));
    }


    public void switchWorkspace(long workspaceId) {
        long before = PreferencesCache.getInstance().getSelectedWorkspaceId();
        long after = workspaceId;
        // Does nothing when the id equals the stored selection or is not one of the current user's
        // workspaces.
        if (after != before && isValidWorkspace(after)) {
            onWorkspaceChanged(before, after);
        }
    }

    public CompanySettings getCompanySettings() {
        // Once a default CompanySettings has been created it stays cached, so preferences are not
        // read again until setCompanySettings changes the field.
        if (companySettings == null) {
            companySettings = PreferencesCache.getInstance().getCompanySettings();
            if (companySettings == null) {
                AppLog.warn("CompanySettings requested but not available yet - returning default values...");
                companySettings = new CompanySettings();
            }
        }

        return companySettings;
    }

    public ExtendedUserDetails getUser() {
        // A null stored user leaves the field null, so each call retries preferences until a user
        // is saved.
        if (user == null) {
            user = PreferencesCache.getInstance().getCurrentUser();
        }
        return user;
    }

    public String getDeviceName() {
        // Checked twice around a lock on this instance; the user agent is computed once and kept
        // in a static field.
        if (deviceName == null) {
            synchronized (this) {
                if (deviceName == null) {
                    deviceName = AppUtils.getUserAgent(appContext);
                }
            }
        }
        return deviceName;
    }

    public Map<String, String> getHeaders() {
        // Builds a fresh map per call; Authorization is left out when no access token is stored,
        // and the device id is read again each time.
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");

        String accessToken = PreferencesCache.getInstance().getAccessToken();
        if (accessToken != null) {
            headers.put("Authorization", "Bearer " + accessToken);
        }
        headers.put("X-Device-Id", getDeviceId());
        headers.put("X-Device-Name", getDeviceName());
        headers.put("X-Application-Key", ServerApi.secretKey);
        headers.put("X-Client-Build-Number", String.valueOf(getBuildNumber()));

        return headers;
    }

    /**
     * A linear scan of getUsers(), which may first load the list from preferences; returns the
     * first entry with an equal id, or null.
     */
    public UserDetails findUser(String userId) {
        for (UserDetails user : getUsers()) {
            if (user.getId().equals(userId)) {
                return user;
            }
        }
        return null;
    }

    public String resolveUserName(String userId) {
        UserDetails matchingUser = findUser(userId);

        // Falls back to the raw id when no user matches.
        return matchingUser != null ? matchingUser.getFullName() : userId;
    }

    public List<UserDetails> getUsers() {
        // Only an empty list triggers a reload, so a non-empty list is never read again; when
        // preferences are empty too, the same empty list is returned and the next call tries
        // again.
        if (users.isEmpty()) {
            AppLog.debug("Requested user list but is empty - loading from preferences...");
            long startTimeNanos = System.nanoTime();
            List<UserDetails> preferencesUsers = PreferencesCache.getInstance().getUserList();
            if (!preferencesUsers.isEmpty()) {
                AppLog.logTiming("Loaded user list (" + preferencesUsers.size() + " users) from preferences", startTimeNanos);
                users = preferencesUsers;
            } else {
                AppLog.error("User list in preferences is empty - returning empty list");
            }
        }
        return users;
    }

    public String getVersionName() {
        return versionName;
    }

    public long getBuildNumber() {
        return buildNumber;
    }

    public String getDeviceId() {
        return Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public long getWorkspaceId() {
        return PreferencesCache.getInstance().getSelectedWorkspaceId();
    }

    public boolean isLoggedIn() {
        // Depends only on a user being present in memory or preferences, not on any token.
        return (getUser() != null);
    }

    public boolean isTokenExpiringSoon() {
        // With developer options on, the method always answers false, which sends StartupActivity
        // down the token-refresh path.
        boolean isDebug = PreferencesCache.getInstance().isDeveloperOptionsEnabled();
        if (isDebug) {
            return false;
        }
        String accessToken = PreferencesCache.getInstance().getAccessToken();
        if (!accessToken.isEmpty()) {
            try {
                JWT jwtToken = new JWT(accessToken);
                // If jwtToken.getExpiresAt() is null, expiresAt is 0 and the result is false. A token
                // expiring 90 minutes from now gives true; one expiring in 30 minutes gives false.
                long expiresAt = jwtToken.getExpiresAt() != null ? jwtToken.getExpiresAt().getTime() : 0;
                AppLog.debug("Access token expires at " + DateUtils.getRelativeTimeSpanString(appContext, expiresAt, true));
                // true only while the token stays valid for more than one more hour
                return System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1) < expiresAt;
            } catch (DecodeException e) {
                // A token that cannot be parsed as a JWT also yields false.
                AppLog.error("Failed to decode access token: " + e.toString());
                return false;
            }
        } else {
            AppLog.debug("No access token");
            return false;
        }
    }

    public void onLogin(LoginResponse loginResponse) {
        AppLog.debug("Logging in user...");
        // Tokens are saved before setUser, whose workspace handling may start a switch with cache
        // clearing and an offline sync; company settings come last.
        saveTokens(loginResponse.getAccessToken(), loginResponse.getRefreshToken());
        setUser(loginResponse.getUserDetails());
        setCompanySettings(loginResponse.getCompanySettings());
    }

    public void logout(Activity activity) {
        AppLog.debug("Logging out user...");
        // Only the current user is cleared here, in memory, in preferences and in the Sentry
        // scope, so isLoggedIn turns false; the stored tokens and user list are left as they are.
        ServerApi.getInstance().logout();
        user = null;
        Sentry.setUser(null);
        PreferencesCache.getInstance().clearCurrentUser();
        // Without an activity, state is cleared but no screen is launched.
        if (activity != null) {
            SignInActivity.launch(activity);
        }
    }

    public void refreshUserData() {
        AppLog.info("Refreshing user data...");
        long startTimeNanos = System.nanoTime();

        // Starts the user-and-company request and the user-list request together, timing both from
        // the same start; they complete independently and in either order.
        ServerApi.getInstance().getUserAndCompanyDetails(new ApiCallback<CachedResult<UserSettings>>() {
            @Override
            protected void onSuccess(CachedResult<UserSettings> userSettingsResult, boolean isCached) {
                UserSettings userSettings = userSettingsResult.getValue();
                AppLog.logTiming("Loaded logged in user from server", startTimeNanos);
                AppModel.getInstance().setUser(userSettings.getUserDetails());
                AppModel.getInstance().setCompanySettings(userSettings.getCompanySettings());
            }

            @Override
            protected void onError(VolleyError volleyError, boolean cachedResultDelivered, boolean isAuthError) {
                // A failure only logs and leaves the current in-memory and stored data in place.
                AppLog.error("Failed to refresh user from server");
            }
        });

        ServerApi.getInstance().getUserList(new ApiCallback<CachedResult<List<UserDetails>>>() {
            @Override
            protected void onSuccess(CachedResult<List<UserDetails>> listCachedResult, boolean isCached) {
                List<UserDetails> serverUsers = listCachedResult.getValue();
                AppLog.logTiming("Loaded user list (" + serverUsers.size() + " users) from server", startTimeNanos);
                AppModel.getInstance().setUsers(serverUsers);
            }

            @Override
            protected void onError(VolleyError volleyError, boolean cachedResultDelivered, boolean isAuthError) {
                AppLog.error("Failed to refresh users list");
            }
        });
    }
}
