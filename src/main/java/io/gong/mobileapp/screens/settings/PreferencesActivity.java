/*
 * Hosts one settings fragment chosen by the intent's "extra_preferences_key" string, under a
 * toolbar whose up arrow closes the activity. onCreate sets the layout and toolbar first, then
 * handlePreferencesExtra maps the key to a title and fragment, logging an analytics event for
 * every key except developer options. An unknown key throws an IllegalArgumentException, and a
 * missing intent closes the activity.
 */
package io.gong.mobileapp.screens.settings;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.analytics2.AnalyticsManager;
import app.analytics2.MoreScreenEvent;

import io.gong.mobileapp.R;

import app.preferences.DeveloperOptionsFragment;
import app.preferences.EnvironmentFragment;
import app.preferences.HelpFragment;
import app.preferences.NotificationSettingsFragment;
import app.preferences.ProfileFragment;

import app.util.AppLog;

public class PreferencesActivity extends AppCompatActivity {

    /**
     * Sets the title when getSupportActionBar() is non-null, then places the fragment in the preferences container
     * unless that container already holds one (for example, a fragment restored after recreation).
     */
    private void showFragment(int titleId, Fragment fragment) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(titleId);
        }

        if (getSupportFragmentManager().findFragmentById(R.id.preferences_fragment_container) == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.preferences_fragment_container, fragment)
                    .commit();
        }
    }

    /**
     * Reads the key from the launching intent and shows the matching screen; each case pairs a
     * title string with a new fragment instance.
     */
    private void handlePreferencesExtra() {
        if (getIntent() != null) {
            String key = getIntent().getStringExtra("extra_preferences_key");

            AppLog.debug("Got Preferences key: " + getIntent().getStringExtra("extra_preferences_key"));

            // Accepted keys are profile, notifications, settings, help and developer_options; any
            // other value throws.
            switch (key) {
                case "profile":
                    AnalyticsManager.getInstance().trackEvent(MoreScreenEvent.PROFILE_ITEM_CLICKED);
                    showFragment(R.string.profile, new ProfileFragment());
                    break;

                case "notifications":
                    AnalyticsManager.getInstance().trackEvent(MoreScreenEvent.NOTIFICATION_ITEM_CLICKED);
                    showFragment(R.string.notifications, new NotificationSettingsFragment());
                    break;

                case "settings":
                    AnalyticsManager.getInstance().trackEvent(MoreScreenEvent.SETTINGS_ITEM_CLICKED);
                    showFragment(R.string.settings, new EnvironmentFragment());
                    break;

                case "help":
                    AnalyticsManager.getInstance().trackEvent(MoreScreenEvent.HELP_ITEM_CLICKED);
                    showFragment(R.string.help, new HelpFragment());
                    break;

                // Developer options open without an analytics event, unlike the other keys.
                case "developer_options":
                    showFragment(R.string.developer_options, new DeveloperOptionsFragment());
                    break;

                default:
                    throw new IllegalArgumentException("Got unsupported preferences key: " + key);
            }
        } else {
            AppLog.error("Missing intent - exiting...");
            // With no intent there is nothing to show, so the activity closes.
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preferences);

        // Toolbar
        Toolbar toolbar = findViewById(R.id.preferences_toolbar);
        // The toolbar must be installed as the action bar before handlePreferencesExtra, or
        // showFragment would find no action bar to set the title on.
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Runs on every creation; showFragment skips adding a fragment when the container already
        // holds a restored one.
        handlePreferencesExtra();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this activity and returns to the caller, not to a declared parent
        // activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
