/*
 * Settings page that lets users of an internal company choose which server environment the app
 * uses. For all other users the entry is hidden. The list is filled from ServerConfig's available
 * servers. A selection never applies directly: the change listener rejects it and opens a
 * confirmation dialog. Only on confirmation does the app log out and switch ServerConfig to the
 * chosen environment.
 */
package app.preferences;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.util.AppLog;
import app.network.ServerConfig;

import io.gong.mobileapp.AppModel;
import io.gong.mobileapp.R;
import io.gong.mobileapp.model.user.ExtendedUserDetails;

import java.util.Map;
import java.util.stream.Collectors;

public class EnvironmentFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.settings_pref_page, rootKey);

        ExtendedUserDetails user = AppModel.getInstance().getUser();
        if (user.isInternalCompany()) {
            setupEnvironmentPref(user);
        } else {
            findPreference("environment").setVisible(false);
        }
    }

    private void setupEnvironmentPref(ExtendedUserDetails user) {
        ListPreference workspacePref = (ListPreference) findPreference("environment");
        if (user.isInternalCompany()) {
            // Both arrays are built from the same map, so label i pairs with value i by iteration
            // order. The labels are the map keys, and the stored values are enum constant names.
            Map<String, ServerConfig.ServerEnvironment> servers = ServerConfig.ServerEnvironment.getAvailableServers();
            workspacePref.setEntries(servers.keySet().toArray(new String[0]));
            workspacePref.setEntryValues(servers.values().stream().map(ServerConfig.ServerEnvironment::name).collect(Collectors.toList()).toArray(new String[0]));
            // Preselects the active environment by name. This lets onServerUrlChanged detect when
            // the user picks the entry that is already active.
            workspacePref.setValue(ServerConfig.getEnvironment().name());
            workspacePref.setOnPreferenceChangeListener(this::onServerUrlChanged);
        } else {
            getPreferenceScreen().removePreference(workspacePref);
        }
    }

    /**
     * Invoked when the user selects a new server URL environment.
     *
     * @return always false; a changed value is applied only after the confirmation dialog
     */
    private boolean onServerUrlChanged(Preference preference, Object newValue) {
        String newValueString = newValue.toString();

        // The names compared here are in the same form as the entry values. Picking the current
        // environment again therefore returns with no dialog, and the stored value stays
        // unchanged.
        if (ServerConfig.getEnvironment().name().equals(newValueString)) {
            // environment hasn't really changed, do nothing
            AppLog.debug("No value change detected");
            return false;
        }

        AppLog.debug("User requested to changed server url - showing confirmation dialog...");
        showEnvironmentChangeDialog(newValue.toString());
        return false;
    }

    /**
     * The dialog is not cancelable, so the user must press one of its buttons. The chosen name is
     * captured by the positive-button lambda.
     */
    private void showEnvironmentChangeDialog(String newEnv) {
        new AlertDialog.Builder(getContext(), R.style.AlertDialogStyle)
                .setTitle(R.string.profile_env_change_dialog_title)
                .setMessage(R.string.profile_env_change_dialog_message)
                .setCancelable(false)
                .setPositiveButton(R.string.profile_env_change_dialog_logout_button, ((dialog, which) -> onEnvironmentChangeConfirmed(newEnv, dialog, which)))
                .setNegativeButton(R.string.cancel, EnvironmentFragment::onEnvironmentChangeCancelled)
                .show();
    }

    private static void onEnvironmentChangeCancelled(DialogInterface dialog, int which) {
        AppLog.debug("User cancelled environment change confirmation dialog");
    }

    /**
     * Logout runs before the environment switch. valueOf throws IllegalArgumentException if the
     * upper-cased value matches no constant. The values reaching here come from name() of the
     * available servers.
     */
    private void onEnvironmentChangeConfirmed(String value, DialogInterface dialog, int which) {
        AppModel.getInstance().logout(getActivity());
        ServerConfig.setEnvironment(ServerConfig.ServerEnvironment.valueOf(value.toUpperCase()));
        AppLog.debug("User changed server url to " + value);
    }
}
