/*
 * Developer settings page that swaps the app's access token for another user's and back again.
 * Clicking the impersonate entry runs toggleImpersonation. If impersonation is on, it refreshes
 * the token to end it. Otherwise it asks for a numeric user id and sends it to impersonateUser.
 * Both paths store the new token and the developer-options flag in the PreferencesCache singleton,
 * then start GongMainActivity so the app runs as the new identity. Across this class, the
 * developer-options-enabled flag is what marks an active impersonation.
 */
package app.preferences;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.android.volley.VolleyError;

import app.network.ApiCallback;
import app.network.CachedResult;
import app.server.api.ServerApi;
import app.util.AppLog;
import app.util.PreferencesCache;
import auth.LoginResponse;
import auth.RefreshTokenResponse;

import io.gong.mobileapp.AppModel;
import io.gong.mobileapp.R;
import io.gong.mobileapp.model.user.ExtendedUserDetails;
import io.gong.mobileapp.screens.main.GongMainActivity;

public class DeveloperOptionsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.developer_options_pref_page, rootKey);
        setupDeveloperOptionsSwitch();
        setupImpersonationPref();
    }

    /**
     * The title and summary are set once, from the cached flag, when the page is inflated. They
     * are not updated while the page stays open.
     */
    private void setupImpersonationPref() {
        Preference impersonatePref = findPreference("impersonate");
        impersonatePref.setOnPreferenceClickListener(this::onImpersonateClicked);

        if (PreferencesCache.getInstance().isDeveloperOptionsEnabled()) {
            // The summary names whichever user AppModel holds at this moment.
            ExtendedUserDetails user = AppModel.getInstance().getUser();
            impersonatePref.setTitle("Stop impersonation");
            impersonatePref.setSummary("Impersonating as " + user.getFullName() + " (" + user.getCompanyName() + ")");
        } else {
            impersonatePref.setSummary("Not impersonating");
        }
    }

    /**
     * The switch reads its checked state from the cache's impersonating flag and writes back to
     * that same flag. The impersonate entry instead consults the developer-options flag.
     */
    private void setupDeveloperOptionsSwitch() {
        SwitchPreferenceCompat prefSwitch = findPreference("enable_developer_options");
        prefSwitch.setChecked(PreferencesCache.getInstance().isImpersonating());
        prefSwitch.setOnPreferenceChangeListener(DeveloperOptionsFragment::onDeveloperOptionsChanged);
    }

    /**
     * A switch preference always delivers a Boolean, so the cast holds. Returning true lets the
     * switch accept and persist the new state.
     */
    private static boolean onDeveloperOptionsChanged(Preference preference, Object newValue) {
        boolean enabledDeveloperOptions = (boolean) newValue;
        PreferencesCache.getInstance().setImpersonating(enabledDeveloperOptions);
        return true;
    }
    private boolean onImpersonateClicked(Preference preference) {
        return toggleImpersonation();
    }

    /**
     * Returns true in both branches, so the click always counts as handled. In the stop branch the
     * work finishes asynchronously in the callback.
     */
    private boolean toggleImpersonation() {
        if (PreferencesCache.getInstance().isDeveloperOptionsEnabled()) {
            // stop impersonating
            AppLog.debug("Stopping impersonation...");
            // On success, the refreshed token replaces the impersonated one and the flag is
            // cleared before the main activity starts. On failure, the token and flag stay
            // unchanged, so the app remains impersonating.
            ApiCallback<CachedResult<RefreshTokenResponse>> resultCallback = new ApiCallback<CachedResult<RefreshTokenResponse>>() {
                @Override
                protected void onSuccess(CachedResult<RefreshTokenResponse> result, boolean cached) {
                    String newAccessToken = result.getValue().getAccessToken();
                    PreferencesCache.getInstance().setAccessToken(newAccessToken);
                    PreferencesCache.getInstance().setDeveloperOptionsEnabled(false);
                    GongMainActivity.start(getContext(), true);
                }

                @Override
                protected void onError(VolleyError error, boolean cachedResultDelivered, boolean isAuthError) {
                    AppLog.error("Failed to stop impersonation");
                    Toast.makeText(getContext(), "Failed to stop impersonation", Toast.LENGTH_LONG).show();
                    // isAuthError separates a refusal by the server from other failures. Either
                    // way the only effect is a log line, besides the toast.
                    if (isAuthError) {
                        AppLog.warn("Refresh was unauthorized by the server");
                    } else {
                        AppLog.error("Failed to refresh token - allow opening the app");
                    }
                }
            };
            // The same callback object is passed as both arguments of refreshAccessToken.
            ServerApi.getInstance().refreshAccessToken(resultCallback, resultCallback);
        } else {
            // start impersonating
            EditText et = createUserIdInput();
            // The dialog can be dismissed with Back. Doing so, or pressing Cancel, only logs and
            // changes nothing.
            new AlertDialog.Builder(getContext(), R.style.AlertDialogStyle)
                    .setTitle("Impersonate User")
                    .setView(et)
                    .setCancelable(true)
                    .setPositiveButton("Impersonate", (dialog, which) -> onImpersonateConfirmed(et, dialog, which))
                    .setNegativeButton(R.string.cancel, DeveloperOptionsFragment::onImpersonateCancelled)
                    .show();
        }

        return true;
    }

    private static void onImpersonateCancelled(DialogInterface dialog, int which) {
        AppLog.debug("User cancelled impersonate dialog");
    }

    /**
     * The id is read when the button is pressed, so it reflects the user's edits or the clipboard
     * prefill. An empty field sends no request, but the dialog still closes. The success path goes
     * through forwardImpersonatedToken because inside the anonymous callback, this refers to the
     * callback, not the fragment.
     */
    private void onImpersonateConfirmed(EditText et, DialogInterface dialog, int which) {
        ApiCallback<CachedResult<LoginResponse>> callback = new ApiCallback<CachedResult<LoginResponse>>() {
            @Override
            protected void onSuccess(CachedResult<LoginResponse> result, boolean cached) {
                String newAccessToken = result.getValue().getAccessToken();
                forwardImpersonatedToken(DeveloperOptionsFragment.this, newAccessToken);
            }

            @Override
            protected void onError(VolleyError error, boolean cachedResultDelivered, boolean isAuthError) {
                AppLog.error("Impersonation failed");
                Toast.makeText(getContext(), "Impersonation Failed", Toast.LENGTH_LONG).show();
            }
        };

        String userId = et.getText().toString();
        if (!userId.isEmpty()) {
            ServerApi.getInstance().impersonateUser(userId, callback);
        } else {
            AppLog.warn("Empty user id provided for impersonation - ignoring");
        }
    }

    /**
     * Static bridge that takes the fragment explicitly, since the callback can't use this to reach
     * the fragment's private method.
     */
    static void forwardImpersonatedToken(DeveloperOptionsFragment that, String newAccessToken) {
        that.applyImpersonatedToken(newAccessToken);
    }

    /**
     * All cache writes finish before GongMainActivity.start. The started activity therefore
     * already sees the impersonated token, the set flag and the cleared deal board overrides.
     */
    private void applyImpersonatedToken(String newAccessToken) {
        AppLog.debug("Got impersonated access token");
        PreferencesCache.getInstance().setAccessToken(newAccessToken);
        PreferencesCache.getInstance().setDeveloperOptionsEnabled(true);
        PreferencesCache.getInstance().setDealBoardOverrides(null);
        GongMainActivity.start(getContext(), true);
    }

    /**
     * The field takes digits only. The clipboard is used only if its first item parses as a long.
     * For example, "12345" is prefilled, while "12 345", "abc" or a 20-digit number, which
     * overflows a long, is ignored. Long.parseLong also accepts a leading minus, so "-5" would be
     * prefilled.
     */
    private EditText createUserIdInput() {
        EditText et = new EditText(getContext());
        et.setInputType(InputType.TYPE_CLASS_NUMBER);
        et.setHint("User Id");

        // prefill with clipboard content if it's a number
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null && clipboard.getPrimaryClip() != null) {
            int clipboardCount = clipboard.getPrimaryClip().getItemCount();
            if (clipboardCount > 0) {
                ClipData.Item clip = clipboard.getPrimaryClip().getItemAt(0);
                if (clip.getText() != null) {
                    String clipString = clip.getText().toString();
                    try {
                        Long.parseLong(clipString);
                        et.setText(clipString);
                    } catch (NumberFormatException exception) {
                        // not a number - ignore
                    }
                }
            }
        }
        return et;
    }
}
