/*
 * Builds the "More" preference screen, which shows a library summary and the app version and can
 * reveal developer options. onCreatePreferences inflates the XML, fetches the library root and
 * registers a local receiver, and every LIBRARY_CHANGED broadcast fetches the root again and
 * rewrites the library title. onResume re-applies the version summary and developer-options
 * visibility each time the screen returns, and onDestroy unregisters the receiver.
 */
package io.gong.mobileapp.screens.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.android.volley.VolleyError;

import app.styleable.Broadcasts;

import app.folders.Folder;
import app.folders.FolderContents;

import io.gong.mobileapp.AppModel;
import io.gong.mobileapp.R;
import io.gong.mobileapp.model.user.ExtendedUserDetails;
import io.gong.mobileapp.screens.libraries.LibraryAdapter;

import app.network.ApiCallback;
import app.network.CachedResult;

import app.server.api.ServerApi;

import app.util.AppLog;
import app.util.AppUtils;
import app.util.PreferencesCache;

public class MorePrefFragment extends PreferenceFragmentCompat {
    private LibraryChangeReceiver libraryReceiver;

    /**
     * Folders are the top-level folders plus each one's subfolder count, and calls are the root's
     * calls plus each top-level folder's call count. For example, 2 folders with 3 and 0
     * subfolders, 4 root calls and folders holding 5 and 1 calls give 5 folders and 10 calls.
     */
    private void updateLibraryCount(FolderContents rootFolder) {
        Context context = getContext();
        Preference libraryPref = findPreference("library");

        // The result can arrive after the fragment lost its context or before the preference
        // exists, and then the title is left unchanged.
        if ((context != null) && (libraryPref != null)) {
            int numOfFolders = rootFolder.getSubFolders().size();
            numOfFolders += rootFolder.getSubFolders().stream().mapToInt(Folder::getNumberOfSubFolders).sum();
            int numOfCalls = rootFolder.getCalls().size();
            numOfCalls += rootFolder.getSubFolders().stream().mapToInt(Folder::getNumberOfCalls).sum();

            libraryPref.setTitle(LibraryAdapter.formatSummary(context, numOfFolders, numOfCalls));
        }
    }

    private void registerLibraryReceiver() {
        libraryReceiver = new LibraryChangeReceiver();

        // The local broadcast manager delivers only broadcasts sent inside this app's process.
        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(libraryReceiver, new IntentFilter(Broadcasts.LIBRARY_CHANGED));
    }

    private void loadLibraryRoot() {
        long startTimeNs = System.nanoTime();

        // Every successful delivery updates the title, whether or not the result came from cache;
        // errors are ignored, so the previous title stays.
        ServerApi.getInstance().getCallLibrary(-1, new ApiCallback<CachedResult<FolderContents>>() {
            @Override
            protected void onSuccess(CachedResult<FolderContents> cachedResult, boolean cached) {
                AppLog.logTiming("Got Library Root for More page", startTimeNs);
                updateLibraryCount(cachedResult.getValue());
            }

            @Override
            protected void onError(VolleyError volleyError, boolean cachedResultDelivered, boolean isAuthError) {
                // Ignore
            }
        });
    }

    /**
     * Runs on every resume. While impersonating, developer options are shown; otherwise they are
     * hidden and internal-company users get a hidden click counter on the version row.
     */
    private void setupVersionPref() {
        Preference versionPref = findPreference("version");
        versionPref.setSummary(AppUtils.getAppVersionName(getContext()));

        if (PreferencesCache.getInstance().isImpersonating()) {
            findPreference("developer_options").setVisible(true);
        } else {
            findPreference("developer_options").setVisible(false);

            ExtendedUserDetails userDetails = AppModel.getInstance().getUser();

            if ((userDetails != null) && userDetails.isInternalCompany()) {
                versionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    // The count lives in this listener instance, so it starts again from 0 when
                    // the next resume installs a new listener.
                    int clickCount = 0;

                    @Override
                    public boolean onPreferenceClick(Preference pref) {
                        clickCount++;

                        AppLog.debug("User clicked version pref " + clickCount + " time(s)");

                        // The seventh click turns on impersonation, shows developer options and
                        // removes the listener so further clicks do nothing.
                        if (clickCount == 7) {
                            Toast.makeText(getContext(), "Developer options enabled!", Toast.LENGTH_SHORT).show();
                            PreferencesCache.getInstance().setImpersonating(true);
                            versionPref.setOnPreferenceClickListener(null);
                            findPreference("developer_options").setVisible(true);
                        }

                        return true;
                    }
                });
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration made in onCreatePreferences.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(libraryReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        setupVersionPref();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.more_pref_page, rootKey);

        // The first fetch runs before the receiver exists; later changes reach the screen through
        // the receiver.
        loadLibraryRoot();
        registerLibraryReceiver();
    }

    /**
     * Any LIBRARY_CHANGED broadcast triggers a full reload of the library root.
     */
    final class LibraryChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadLibraryRoot();
        }
    }
}
