/*
 * Settings page whose four notification switches mirror the settings stored on the server. On
 * creation it requests those settings asynchronously and sets each switch from the reply. Each
 * later toggle rebuilds a full NotificationSettings object from all four switches, puts in the
 * toggled switch's new value, and sends the whole object. Because every update carries all four
 * values, a switch that never received the server's value would overwrite the server's setting
 * with its XML default.
 */
package app.preferences;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.android.volley.VolleyError;

import app.network.ApiCallback;
import app.network.CachedResult;
import app.server.api.ServerApi;
import app.util.AppLog;

import io.gong.mobileapp.R;
import io.gong.mobileapp.model.user.NotificationSettings;

public class NotificationSettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.notification_settings_pref_page, rootKey);

        // Asynchronous. The switches show their XML defaults until the reply arrives, and are
        // disabled if the request fails before any stored settings arrived, so those defaults are
        // never sent.
        fetchNotificationSettings();
        findPreference("notification_call_shared").setOnPreferenceChangeListener(this);
        findPreference("notification_feedback_requested").setOnPreferenceChangeListener(this);
        findPreference("notification_new_comment").setOnPreferenceChangeListener(this);
        findPreference("notification_comment_mention").setOnPreferenceChangeListener(this);
    }

    private void fetchNotificationSettings() {
        ApiCallback<CachedResult<NotificationSettings>> callback = new ApiCallback<CachedResult<NotificationSettings>>() {
            @Override
            protected void onSuccess(CachedResult<NotificationSettings> result, boolean cached) {
                onNotificationSettingsLoaded(NotificationSettingsFragment.this, result.getValue());
            }

            @Override
            protected void onError(VolleyError error, boolean cachedResultDelivered, boolean isAuthError) {
                // If a cached result was already delivered, the switches already show cached
                // values, so they stay enabled. Otherwise all four are disabled.
                AppLog.error("Failed to get notification settings from server: " + error);
                if (cachedResultDelivered) {
                    return;
                }
                findPreference("notification_call_shared").setEnabled(false);
                findPreference("notification_feedback_requested").setEnabled(false);
                findPreference("notification_new_comment").setEnabled(false);
                findPreference("notification_comment_mention").setEnabled(false);
            }
        };
        ServerApi.getInstance().getPushNotificationSettings(callback);
    }

    /**
     * Static bridge that takes the fragment explicitly, since inside the anonymous callback this
     * refers to the callback.
     */
    static void onNotificationSettingsLoaded(NotificationSettingsFragment that, NotificationSettings settings) {
        that.showNotificationSettings(settings);
    }

    /**
     * setChecked does not invoke the change listener; the preference library calls the listener
     * only for user clicks. Loading the settings therefore sends nothing back to the server.
     */
    private void showNotificationSettings(NotificationSettings settings) {
        AppLog.debug("Got notification settings from server: " + settings);
        ((SwitchPreferenceCompat) findPreference("notification_call_shared")).setChecked(settings.isCallSharedEnabled());
        ((SwitchPreferenceCompat) findPreference("notification_feedback_requested")).setChecked(settings.isFeedbackRequestedEnabled());
        ((SwitchPreferenceCompat) findPreference("notification_new_comment")).setChecked(settings.isNewCommentsOnCallEnabled());
        ((SwitchPreferenceCompat) findPreference("notification_comment_mention")).setChecked(settings.isUserMentionedInCommentEnabled());
    }

    /**
     * When this runs, the toggled switch still shows its old state: the library calls the listener
     * before it applies the new value. The switch case therefore overwrites that entry. For
     * example, with all four on and mentions turned off, the object sent is true, true, true,
     * false. An unknown key logs an error and sends the unmodified snapshot.
     */
    private void updateNotificationSetting(String prefKey, boolean newValue) {
        NotificationSettings settings = buildNotificationSettings();

        switch (prefKey) {
            case "notification_call_shared":
                settings.setCallSharedEnabled(newValue);
                break;
            case "notification_feedback_requested":
                settings.setFeedbackRequestedEnabled(newValue);
                break;
            case "notification_new_comment":
                settings.setNewCommentsOnCallEnabled(newValue);
                break;
            case "notification_comment_mention":
                settings.setUserMentionedInCommentEnabled(newValue);
                break;
            default:
                AppLog.error("Got unsupported prefkey = " + prefKey);
        }

        // No callback is passed, so a failed update goes unnoticed here and the switch keeps its
        // new position.
        ServerApi.getInstance().updatePushNotificationSettings(settings);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        updateNotificationSetting(preference.getKey(), (boolean) newValue);
        // Returning true lets the switch adopt the new value after the update has been sent.
        return true;
    }

    /**
     * Each key must name a SwitchPreferenceCompat in the XML page. Otherwise the cast fails, or
     * findPreference returns null.
     */
    private NotificationSettings buildNotificationSettings() {
        NotificationSettings settings = new NotificationSettings();
        settings.setCallSharedEnabled(((SwitchPreferenceCompat) findPreference("notification_call_shared")).isChecked());
        settings.setFeedbackRequestedEnabled(((SwitchPreferenceCompat) findPreference("notification_feedback_requested")).isChecked());
        settings.setNewCommentsOnCallEnabled(((SwitchPreferenceCompat) findPreference("notification_new_comment")).isChecked());
        settings.setUserMentionedInCommentEnabled(((SwitchPreferenceCompat) findPreference("notification_comment_mention")).isChecked());
        return settings;
    }
}
