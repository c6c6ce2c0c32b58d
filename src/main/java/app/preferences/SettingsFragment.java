/*
 * Host for the settings pages. It inflates a layout with a toolbar and a container, makes the
 * toolbar the activity's action bar, and clears any menu items. Preference pages ask for a
 * sub-page through onPreferenceStartFragment. That method builds the named fragment class and
 * swaps it into the container on the back stack. A screen event is sent to analytics on each
 * resume except the first.
 */
package app.preferences;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import app.analytics2.AnalyticsManager;

import io.gong.mobileapp.R;

public class SettingsFragment extends Fragment implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    /**
     * Stays false until the first onResume, so the first resume sends no screen event.
     */
    private boolean hasResumed;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // With readAgain false, defaults from the XML are written only if they have never been
        // applied before, so values the user already saved are not overwritten.
        PreferenceManager.setDefaultValues(getContext(), R.xml.settings_pref_page, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_preferences_parent, container, false);

        // The cast requires the hosting activity to be an AppCompatActivity.
        Toolbar toolbar = view.findViewById(R.id.notifications_toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (hasResumed) {
            AnalyticsManager.getInstance().screen(this.getClass());
        } else {
            hasResumed = true;
        }
    }

    // implementing PreferenceFragmentCompat.OnPreferenceStartFragmentCallback
    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        // The fragment class named on the preference is built through the child fragment manager's
        // factory, and the preference's extras become its arguments. The calling page is set as
        // its target. addToBackStack lets Back return to the calling page. Returning true tells
        // the library that navigation has been handled.
        Fragment subSettingFragment;
        final Bundle args = pref.getExtras();
        subSettingFragment = getChildFragmentManager().getFragmentFactory().instantiate(
                getActivity().getClassLoader(), pref.getFragment());
        subSettingFragment.setArguments(args);
        subSettingFragment.setTargetFragment(caller, 0);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.settings_fragments_container, subSettingFragment)
                .addToBackStack(null)
                .commit();
        return true;
    }
}
