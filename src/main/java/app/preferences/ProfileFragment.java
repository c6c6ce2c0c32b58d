/*
 * Profile page showing the signed-in user's name, email and id, plus a workspace picker and a
 * logout entry. The picker lists the user's workspaces, with names as labels and ids as string
 * values. Each pick logs an analytics event. If the id differs from the current one, AppModel
 * switches to it and a local DATA_REFRESH intent is broadcast. Logout needs confirmation in a
 * non-cancelable dialog before AppModel.logout runs.
 */
package app.preferences;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.analytics2.AnalyticsManager;
import app.analytics2.SettingsScreenEvent;
import app.analytics2.WorkspaceProperty;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.styleable.Broadcasts;
import app.util.AppLog;

import io.gong.mobileapp.AppModel;
import io.gong.mobileapp.R;
import io.gong.mobileapp.model.user.ExtendedUserDetails;
import io.gong.mobileapp.model.user.Workspace;

public class ProfileFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.profile_pref_page, rootKey);

        ExtendedUserDetails user = AppModel.getInstance().getUser();
        findPreference("full_name").setSummary(user.getFullName());
        findPreference("email").setSummary(user.getEmailAddress());
        findPreference("userId").setSummary(user.getId());

        setupWorkspacePref(user);
        findPreference("logout").setOnPreferenceClickListener(this::onLogoutClicked);
    }

    private void setupWorkspacePref(ExtendedUserDetails user) {
        ListPreference workspacePref = (ListPreference) findPreference("workspace");
        // The click listener returns false, so ListPreference still opens its chooser. Each time
        // it opens, an event records how many workspaces are shown.
        workspacePref.setOnPreferenceClickListener((l) -> onWorkspacesListOpened(user, l));
        // Names and ids are mapped from the same list in the same order, so entry i and value i
        // belong to the same workspace. The two create methods serve as array generators sized to
        // the stream's element count.
        workspacePref.setEntries(user.getWorkspaces().stream()
                .map(Workspace::getWorkspaceName)
                .toArray(ProfileFragment::createNameArray));

        workspacePref.setEntryValues(
                user.getWorkspaces().stream()
                        .map(w -> toIdString(w))
                        .toArray(ProfileFragment::createIdArray)
        );
        // The value is stored as a string to match the toIdString values. If the current id is not
        // among them, no entry is shown as selected.
        workspacePref.setValue(String.valueOf(AppModel.getInstance().getWorkspaceId()));
        workspacePref.setOnPreferenceChangeListener(this::onWorkspaceChanged);
    }

    private static boolean onWorkspacesListOpened(ExtendedUserDetails user, Preference l) {
        AnalyticsManager.getInstance().trackEventWithParam(
                SettingsScreenEvent.WORKSPACES_LIST_OPEN,
                WorkspaceProperty.NUMBER_OF_WORKSPACES_PRESENTED,
                user.getWorkspaces().size());
        return false;
    }

    private static String[] createNameArray(int workspaceCount) {
        return new String[workspaceCount];
    }

    private static String toIdString(Workspace w) {
        return String.valueOf(w.getWorkspaceId());
    }

    private static String[] createIdArray(int workspaceCount) {
        return new String[workspaceCount];
    }

    /**
     * The analytics event fires before the equality check, so picking the current workspace again
     * still logs it. For example, with workspace 42 active, picking "42" logs and returns false,
     * keeping the stored value. Any other id returns true, so the list stores it.
     */
    private boolean onWorkspaceChanged(Preference preference, Object newValue) {
        long newWorkspaceId = Long.parseLong(newValue.toString());
        notifyWorkspaceSelected(newWorkspaceId);
        if (AppModel.getInstance().getWorkspaceId() == newWorkspaceId) {
            // workspace hasn't really changed
            AppLog.debug("No value change detected");
            return false;
        }
        AppModel.getInstance().switchWorkspace(newWorkspaceId);
        broadcastDataRefresh();
        return true;
    }

    /**
     * Stops at the first workspace with a matching id. An id that matches none logs no event.
     */
    private void notifyWorkspaceSelected(long newWorkspaceId) {
        for (Workspace w : AppModel.getInstance().getUser().getWorkspaces()) {
            if (w.getWorkspaceId() == newWorkspaceId) {
                String workspaceName = w.getWorkspaceName();
                AnalyticsManager.getInstance().trackEventWithParam(
                        SettingsScreenEvent.WORKSPACES_LIST_ITEM_SELECTED,
                        WorkspaceProperty.WORKSPACE_NAME,
                        workspaceName);
                break;
            }
        }
    }

    /**
     * LocalBroadcastManager delivers the intent only to receivers registered inside this app
     * process.
     */
    private void broadcastDataRefresh() {
        AppLog.debug("Broadcasting data refresh...");
        Intent intent = new Intent(Broadcasts.DATA_REFRESH);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    private boolean onLogoutClicked(Preference preference) {
        showLogoutDialog();
        return false;
    }

    /**
     * The dialog is not cancelable, so Back or an outside tap can't dismiss it. Only the two
     * buttons close it.
     */
    private void showLogoutDialog() {
        new AlertDialog.Builder(getContext(), R.style.AlertDialogStyle)
                .setTitle(R.string.profile_logout_dialog_title)
                .setMessage(R.string.are_you_sure)
                .setCancelable(false)
                .setPositiveButton(R.string.profile_logout_dialog_logout_button, this::onLogoutConfirmed)
                .setNegativeButton(R.string.cancel, ProfileFragment::onLogoutCancelled)
                .show();
    }

    private void onLogoutConfirmed(DialogInterface dialog, int which) {
        AppModel.getInstance().logout(getActivity());
    }

    private static void onLogoutCancelled(DialogInterface dialog, int which) {
        AppLog.debug("User cancelled logout confirmation dialog");
    }
}
