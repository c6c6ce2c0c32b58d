/*
 * Supplies the four fixed tabs of the call screen to a ViewPager: timeline, comments, info and
 * search, in that position order. getItem creates a fresh fragment whenever the pager asks for a
 * position. findTimelineFragment looks up whichever TimelineFragment the fragment manager
 * currently holds.
 */
package io.gong.mobileapp.screens.call;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.callinfo.CallInfoFragment;
import app.callsearch.CallSearchFragment;
import app.util.AppLog;

import io.gong.mobileapp.screens.call.comments.CallCommentsFragment;
import io.gong.mobileapp.screens.call.timeline.TimelineFragment;

import java.util.List;

public class CallPagerAdapter extends FragmentPagerAdapter {

    private final FragmentManager fragmentManager;

    /**
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible tab reach the resumed state,
     * while neighbouring tabs stay merely started. The lint warning on this constant is
     * suppressed.
     */
    @SuppressLint("WrongConstant")
    CallPagerAdapter(@NonNull FragmentManager fm) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.fragmentManager = fm;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Positions must stay within 0..3 to match getCount; any other value throws.
        Fragment fragment;

        switch (position) {
            case 0:
                fragment = TimelineFragment.newInstance();
                break;

            case 1:
                fragment = CallCommentsFragment.newInstance();
                break;

            case 2:
                fragment = CallInfoFragment.newInstance();
                break;

            case 3:
                fragment = CallSearchFragment.newInstance();
                break;

            default:
                throw new IllegalArgumentException("Fragment does not exist on position: " + position);
        }

        return fragment;
    }

    @Nullable
    TimelineFragment findTimelineFragment() {
        // Scans every fragment the manager holds and returns the first TimelineFragment. Other
        // types are only logged, and anything that is not a timeline, comments or info fragment is
        // logged as a search fragment.
        final List<Fragment> fragments = fragmentManager.getFragments();

        for (int idx = 0; idx < fragments.size(); idx++) {
            if (fragments.get(idx) instanceof TimelineFragment) {
                AppLog.debug("Found TimelineFragment at index " + idx);
                return (TimelineFragment) fragments.get(idx);
            } else if (fragments.get(idx) instanceof CallCommentsFragment) {
                AppLog.debug("Found CommentFragment at index " + idx);
            } else if (fragments.get(idx) instanceof CallInfoFragment) {
                AppLog.debug("Found InfoFragment at index " + idx);
            } else {
                AppLog.debug("Found SearchFragment at index " + idx);
            }
        }

        // Null is returned when no TimelineFragment is attached to this manager, so callers must
        // handle it.
        AppLog.error("Failed to find TimelineFragment in fragment manager - returning null");
        return null;
    }

    @Override
    public int getCount() {
        // Must match the cases handled in getItem.
        return 4;
    }
}
