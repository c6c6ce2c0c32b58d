/*
 * Typed getters and setters over one preferences store, with each value kept under a fixed key and
 * objects such as users, settings, dates and lists stored as JSON. init must run first: it keeps
 * the application context and copies any legacy plain preferences file into the new store once.
 * getInstance then lazily creates the single shared instance, asking PrefsStore for encrypted
 * storage, which falls back to plain storage if encryption can't be set up. Absent values come
 * back as defaults: an empty string for strings, false for most flags, -1 for ids and null for
 * most objects.
 */
package app.util;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import deals.BoardOverrides;
import app.network.ServerConfig;

import io.gong.mobileapp.model.user.CompanySettings;
import io.gong.mobileapp.model.user.ExtendedUserDetails;
import io.gong.mobileapp.model.user.UserDetails;

public class PreferencesCache {

    private static final String KEY_ACCESS_TOKEN = "spf_access_token";
    private static final String KEY_ADD_TO_LISTEN_LATER_ON_BOARDING_SHOWN =
            "spf_add_to_listen_later_on_boarding_shown";
    private static final String KEY_COMPANY_SETTINGS = "spf_company_settings";
    private static final String KEY_CURRENT_SERVER_BASE_URL = "spf_current_server_base_url";
    private static final String KEY_CURRENT_USER = "spf_current_user";
    private static final String KEY_DEALS_SELECTED_BOARD_ID = "spf_deals_selected_board_id";
    private static final String KEY_DEAL_BOARD_OVERRIDES = "spf_deal_board_overrides";
    private static final String KEY_DEVELOPER_OPTIONS_ENABLED = "spf_developer_options_enabled";
    private static final String KEY_IMPERSONATING = "spf_impersonating";
    private static final String KEY_LAST_LOGGED_IN_EMAIL = "spf_last_logged_in_email";
    private static final String KEY_LAST_USED_EMAIL = "spf_last_used_email";
    private static final String KEY_NPS_USER_LISTENED_TO_CALL = "spf_nps_user_listened_to_call";
    private static final String KEY_NPS_NEXT_DATE = "spf_nps_next_date";
    private static final String KEY_ON_BOARDING_COMPLETED = "spf_on_boarding_completed";
    private static final String KEY_RECENT_QUERY_LIST = "spf_recent_query_list";
    private static final String KEY_REFRESH_TOKEN = "spf_refresh_token";
    private static final String KEY_REMOVE_FROM_LISTEN_LATER_ON_BOARDING_SHOWN =
            "spf_remove_from_listen_later_on_boarding_shown";
    private static final String KEY_SELECTED_WORKSPACE_ID = "spf_selected_workspace_id";
    private static final String KEY_SELF_UPDATE_IN_PROGRESS = "spf_self_update_in_progress";
    private static final String KEY_SHOULD_SHOW_DEALS_ON_BOARDING =
            "spf_should_show_deals_on_boarding";
    private static final String KEY_SSO_LOGIN_PROVIDER = "spf_sso_login_provider";
    private static final String KEY_SSO_LOGIN_REQUEST_STATE = "spf_sso_login_request_state";
    private static final String KEY_USER_LIST = "spf_user_list";
    private static final String KEY_VOICE_COMMENT_PATH = "spf_voice_comment_path";
    private static final String KEY_USE_FLAG_SECURE = "spf_use_flag_secure";

    private static final String PREFS_NAME = "gong_new_app_pref_cache";
    private static final String PREFS_NAME_LEGACY = "gong_app_pref_cache.db";
    private static final String PREFS_NAME_LEGACY_MIGRATED = "spf_migration_performed";

    /**
     * Set by init; the constructor and the migration both build their stores from it, so it must
     * be non-null before either runs.
     */
    private static Context appContext;
    /**
     * Declared volatile so the double-checked locking in getInstance never exposes a partly built
     * instance to another thread.
     */
    private static volatile PreferencesCache instance;

    private final PrefsStore prefs;

    /**
     * Throws IllegalStateException when init has not run, instead of opening a store without a
     * context.
     */
    private PreferencesCache() {
        if (appContext == null) {
            throw new IllegalStateException("Must invoke PreferencesCache.init(context) first!");
        }
        prefs = new PrefsStore(appContext, PREFS_NAME, true);
    }

    /**
     * The unsynchronized null test keeps later calls cheap. The second test inside the lock stops
     * two threads that both saw null from creating two instances.
     */
    public static PreferencesCache getInstance() {
        if (instance == null) {
            synchronized (PreferencesCache.class) {
                if (instance == null) {
                    instance = new PreferencesCache();
                }
            }
        }
        return instance;
    }

    /**
     * False until the instance has been created, and while it is being created. AppLog reads the
     * preferences only once this is true, so logging from inside their creation (when the
     * encrypted store fails) doesn't start creating them again.
     */
    static boolean isCreated() {
        return instance != null;
    }

    public static void init(Context context) {
        // Only the application context is kept, since this static field lives as long as the
        // process.
        appContext = context.getApplicationContext();

        // appContext must already be set here: the migration builds its stores from it.
        migrateLegacyPrefs();
    }

    /**
     * Runs on every init but does work only while the migrated flag in the new store is false, so
     * the copy happens once. Only Boolean, Float, Integer, Long and String entries are copied,
     * under their existing keys; any other type is skipped. The legacy store is opened
     * unencrypted.
     */
    private static void migrateLegacyPrefs() {
        // One-time migration of the legacy preferences file into the new prefs store.
        PrefsStore newPrefs = new PrefsStore(appContext, PREFS_NAME, true);
        if (!newPrefs.getBoolean(PREFS_NAME_LEGACY_MIGRATED, false)) {
            AppLog.debug("Migrating old shared prefs...");

            long startNs = System.nanoTime();
            PrefsStore oldPrefs = new PrefsStore(appContext, PREFS_NAME_LEGACY, false);

            // copy old entries to the new store
            for (Map.Entry<String, ?> entry : oldPrefs.getAll().entrySet()) {
                Object v = entry.getValue();
                String key = entry.getKey();
                if (v instanceof Boolean) {
                    newPrefs.putBoolean(key, (Boolean) v);
                } else if (v instanceof Float) {
                    newPrefs.putFloat(key, (Float) v);
                } else if (v instanceof Integer) {
                    newPrefs.putInt(key, (Integer) v);
                } else if (v instanceof Long) {
                    newPrefs.putLong(key, (Long) v);
                } else if (v instanceof String) {
                    newPrefs.putString(key, ((String) v));
                }
            }

            // The count is the legacy store's full size read again, so it includes entries of
            // skipped types.
            AppLog.logTiming("Migrated " + oldPrefs.getAll().size() + " entries successfully",
                    startNs);

            // Marks the migration done and empties the legacy file, so a later init neither
            // repeats the copy nor finds the old entries.
            newPrefs.putBoolean(PREFS_NAME_LEGACY_MIGRATED, true);
            oldPrefs.clear();
        }
    }

    /**
     * The three clear methods each remove one key. Afterwards getCompanySettings and
     * getCurrentUser return null and getSelectedWorkspaceId returns -1.
     */
    public void clearCompanySettings() {
        prefs.remove(KEY_COMPANY_SETTINGS);
    }

    public void clearCurrentUser() {
        prefs.remove(KEY_CURRENT_USER);
    }

    public void clearSelectedWorkspaceId() {
        prefs.remove(KEY_SELECTED_WORKSPACE_ID);
    }

    /**
     * Returns an empty string, not null, when no token is stored; the same holds for every String
     * getter here.
     */
    public String getAccessToken() {
        return prefs.getString(KEY_ACCESS_TOKEN);
    }

    public void setAccessToken(String accessToken) {
        prefs.putString(KEY_ACCESS_TOKEN, accessToken);
    }

    public boolean isAddToListenLaterOnBoardingShown() {
        return prefs.getBoolean(KEY_ADD_TO_LISTEN_LATER_ON_BOARDING_SHOWN, false);
    }

    /**
     * The mark methods only ever set their flag to true; nothing in this class sets those flags
     * back to false.
     */
    public void markAddToListenLaterOnBoardingShown() {
        prefs.putBoolean(KEY_ADD_TO_LISTEN_LATER_ON_BOARDING_SHOWN, true);
    }

    public CompanySettings getCompanySettings() {
        // Null when nothing is stored or when the stored JSON fails to parse; the parse error is
        // logged.
        return prefs.getObjectOfClass(KEY_COMPANY_SETTINGS, CompanySettings.class);
    }

    public void setCompanySettings(CompanySettings companySettings) {
        // Passing null removes the key instead of storing JSON, as with every object setter here.
        prefs.putObject(KEY_COMPANY_SETTINGS, companySettings);
    }

    public String getCurrentServerBaseUrl() {
        return prefs.getString(KEY_CURRENT_SERVER_BASE_URL);
    }

    public void setCurrentServerBaseUrl(ServerConfig.ServerEnvironment serverEnvironment) {
        // Stores the environment's toString() text, which getCurrentServerBaseUrl returns as is; a
        // null environment throws NullPointerException.
        prefs.putString(KEY_CURRENT_SERVER_BASE_URL, serverEnvironment.toString());
    }

    public ExtendedUserDetails getCurrentUser() {
        return prefs.getObjectOfClass(KEY_CURRENT_USER, ExtendedUserDetails.class);
    }

    public void setCurrentUser(ExtendedUserDetails currentUser) {
        prefs.putObject(KEY_CURRENT_USER, currentUser);
    }

    public BoardOverrides getDealBoardOverrides() {
        // The explicit null default behaves the same as the two-argument form used by the other
        // object getters.
        return prefs.getObjectOfClass(KEY_DEAL_BOARD_OVERRIDES, BoardOverrides.class, null);
    }

    public void setDealBoardOverrides(BoardOverrides dealBoardOverrides) {
        prefs.putObject(KEY_DEAL_BOARD_OVERRIDES, dealBoardOverrides);
    }

    public void setImpersonating(boolean impersonating) {
        prefs.putBoolean(KEY_IMPERSONATING, impersonating);
    }

    public boolean isDeveloperOptionsEnabled() {
        return prefs.getBoolean(KEY_DEVELOPER_OPTIONS_ENABLED, false);
    }

    public void setDeveloperOptionsEnabled(boolean developerOptionsEnabled) {
        prefs.putBoolean(KEY_DEVELOPER_OPTIONS_ENABLED, developerOptionsEnabled);
    }

    public String getLastUsedEmail() {
        return prefs.getString(KEY_LAST_USED_EMAIL);
    }

    public void setLastUsedEmail(String lastUsedEmail) {
        prefs.putString(KEY_LAST_USED_EMAIL, lastUsedEmail);
    }

    public String getLastLoggedInEmail() {
        return prefs.getString(KEY_LAST_LOGGED_IN_EMAIL);
    }

    public void setLastLoggedInEmail(String lastLoggedInEmail) {
        prefs.putString(KEY_LAST_LOGGED_IN_EMAIL, lastLoggedInEmail);
    }

    public Date getNpsNextDate() {
        // The Date round-trips through JSON, so a stored value that doesn't parse gives null.
        return prefs.getObjectOfClass(KEY_NPS_NEXT_DATE, Date.class);
    }

    public void setNpsNextDate(Date npsNextDate) {
        prefs.putObject(KEY_NPS_NEXT_DATE, npsNextDate);
    }

    public boolean isNpsUserListenedToCall() {
        return prefs.getBoolean(KEY_NPS_USER_LISTENED_TO_CALL, false);
    }

    public void setNpsUserListenedToCall(boolean npsUserListenedToCall) {
        prefs.putBoolean(KEY_NPS_USER_LISTENED_TO_CALL, npsUserListenedToCall);
    }

    public boolean isOnBoardingCompleted() {
        return prefs.getBoolean(KEY_ON_BOARDING_COMPLETED, false);
    }

    public void markOnBoardingCompleted() {
        prefs.putBoolean(KEY_ON_BOARDING_COMPLETED, true);
    }

    public List<String> getRecentQueryList() {
        // The anonymous TypeToken subclass carries the List<String> element type to the parser,
        // which a plain List.class could not. Returns null when unset.
        return prefs.getObject(KEY_RECENT_QUERY_LIST, new TypeToken<List<String>>() {});
    }

    public void setRecentQueryList(List<String> recentQueryList) {
        prefs.putObject(KEY_RECENT_QUERY_LIST, recentQueryList);
    }

    public long getDealsSelectedBoardId() {
        // Returns -1 when no id is stored.
        return prefs.getLong(KEY_DEALS_SELECTED_BOARD_ID, -1L);
    }

    public void setDealsSelectedBoardId(long boardId) {
        prefs.putLong(KEY_DEALS_SELECTED_BOARD_ID, boardId);
    }

    public String getRefreshToken() {
        return prefs.getString(KEY_REFRESH_TOKEN);
    }

    public void setRefreshToken(String refreshToken) {
        prefs.putString(KEY_REFRESH_TOKEN, refreshToken);
    }

    public boolean isRemoveFromListenLaterOnBoardingShown() {
        return prefs.getBoolean(KEY_REMOVE_FROM_LISTEN_LATER_ON_BOARDING_SHOWN, false);
    }

    public void markRemoveFromListenLaterOnBoardingShown() {
        prefs.putBoolean(KEY_REMOVE_FROM_LISTEN_LATER_ON_BOARDING_SHOWN, true);
    }

    public long getSelectedWorkspaceId() {
        // The int literal -1 widens to long, so this also returns -1 when unset.
        return prefs.getLong(KEY_SELECTED_WORKSPACE_ID, -1);
    }

    public void setSelectedWorkspaceId(long selectedWorkspaceId) {
        prefs.putLong(KEY_SELECTED_WORKSPACE_ID, selectedWorkspaceId);
    }

    public boolean isSelfUpdateInProgress() {
        return prefs.getBoolean(KEY_SELF_UPDATE_IN_PROGRESS, false);
    }

    public void setSelfUpdateInProgress(boolean selfUpdateInProgress) {
        prefs.putBoolean(KEY_SELF_UPDATE_IN_PROGRESS, selfUpdateInProgress);
    }

    public boolean shouldShowDealsOnBoarding() {
        // Unlike the other flags this defaults to true, so it reads true until explicitly set to
        // false.
        return prefs.getBoolean(KEY_SHOULD_SHOW_DEALS_ON_BOARDING, true);
    }

    public void setShouldShowDealsOnBoarding(boolean shouldShow) {
        prefs.putBoolean(KEY_SHOULD_SHOW_DEALS_ON_BOARDING, shouldShow);
    }

    public String getSsoLoginProvider() {
        return prefs.getString(KEY_SSO_LOGIN_PROVIDER);
    }

    public void setSsoLoginProvider(String ssoLoginProvider) {
        prefs.putString(KEY_SSO_LOGIN_PROVIDER, ssoLoginProvider);
    }

    public String getSsoLoginRequestState() {
        return prefs.getString(KEY_SSO_LOGIN_REQUEST_STATE);
    }

    public void setSsoLoginRequestState(String ssoLoginRequestState) {
        prefs.putString(KEY_SSO_LOGIN_REQUEST_STATE, ssoLoginRequestState);
    }

    public List<UserDetails> getUserList() {
        // Defaults to a new empty list on each call when nothing is stored or the stored JSON
        // fails to parse.
        return prefs.getObject(KEY_USER_LIST, new TypeToken<List<UserDetails>>() {}, new ArrayList<>());
    }

    public void setUserList(List<UserDetails> users) {
        prefs.putObject(KEY_USER_LIST, users);
    }

    public String getVoiceCommentPath() {
        return prefs.getString(KEY_VOICE_COMMENT_PATH);
    }

    public void setVoiceCommentPath(String voiceCommentPath) {
        prefs.putString(KEY_VOICE_COMMENT_PATH, voiceCommentPath);
    }

    public boolean isImpersonating() {
        return prefs.getBoolean(KEY_IMPERSONATING, false);
    }

    public boolean isUseFlagSecure() {
        // Read from the store on each call, like every getter here; this class keeps no values of
        // its own.
        return prefs.getBoolean(KEY_USE_FLAG_SECURE, false);
    }

    public void setUseFlagSecure(boolean flag) {
        prefs.putBoolean(KEY_USE_FLAG_SECURE, flag);
    }
}
