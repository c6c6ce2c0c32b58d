/*
 * Supplies the calls screen's four pages: three RecentCallsFragment instances scoped MY, TEAM and
 * COMPANY, then the listen-later list. As a FragmentStateAdapter, it creates pages on demand
 * through the given fragment manager and lifecycle.
 */
package app.calls;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import zalreto.CallScope;

public class CallsPagerAdapter extends FragmentStateAdapter {

    public CallsPagerAdapter( FragmentManager fragmentManager, Lifecycle lifecycle) {
        super(fragmentManager, lifecycle);
    }
    @Override
    public int getItemCount() {
        // Fixed at four; CallsFragment also uses this count as the offscreen limit, and its tab
        // titles cover positions 0 to 3.
        return 4;
    }

    @Override
    public Fragment createFragment(int position) {
        if (position == 0) {
            return RecentCallsFragment.newInstance(CallScope.MY);
        }
        if (position == 1) {
            return RecentCallsFragment.newInstance(CallScope.TEAM);
        }
        if (position == 2) {
            return RecentCallsFragment.newInstance(CallScope.COMPANY);
        }
        if (position == 3) {
            return ListenLaterCallsFragment.newInstance();
        }
        throw new IllegalArgumentException("Fragment does not exist on position: " + position);
    }

}
