package home;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.calls.CallsFragment;
import app.preferences.SettingsFragment;

import io.gong.mobileapp.screens.deals.DealsFragment;

import notifications.NotificationsFragment;

/**
 * Pages of the main screen. The page order is the bottom navigation menu's order: GongMainActivity
 * selects a page by the menu item's order.
 */
public class MainPagerAdapter extends FragmentStateAdapter {

    public MainPagerAdapter(FragmentActivity activity) {
        super(activity);
    }

    @Override
    public int getItemCount() {
        return 4;
    }

    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 0:
                return CallsFragment.newInstance();
            case 1:
                return DealsFragment.newInstance();
            case 2:
                return NotificationsFragment.newInstance();
            case 3:
                return SettingsFragment.newInstance();
            default:
                throw new IllegalArgumentException("Fragment does not exist on position: " + position);
        }
    }
}
