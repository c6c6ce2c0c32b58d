/*
 * Hosts the calls screen: a toolbar used as the activity's action bar, a collapsing app bar, and a
 * four-page ViewPager2 whose tab titles come from a TabLayoutMediator. onCreateView builds the
 * views and the pager adapter, and onViewCreated then wires the tabs, so tabLayout and viewPager
 * must be assigned before setupTabs runs. The options menu offers search and a meeting recorder
 * item that a remote flag can hide. Each resume reports the screen to analytics and asks the NPS
 * scheduler whether to show a feedback sheet.
 */
package app.calls;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import app.analytics2.AnalyticsManager;
import flags.SessionRefresher;
import app.feedback.NpsFeedbackSheet;
import app.feedback.NpsScheduler;
import app.util.AppLog;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import io.gong.mobileapp.R;
import io.gong.mobileapp.screens.recorder.MeetingRecorderActivity;
import io.gong.mobileapp.screens.search.SearchActivity;

public class CallsFragment extends Fragment {
    private CallsPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private ViewPager2 viewPager;

    private AppBarLayout appBarLayout;
    private Toolbar toolbar;

    public static CallsFragment newInstance() {
        return new CallsFragment();
    }
    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Clearing first drops items inflated earlier or by the host activity, so the calls items
        // are not duplicated.
        menu.clear();
        menuInflater.inflate(R.menu.calls_screen_menu, menu);
        // The recorder item is only hidden, so while the flag is off it cannot be tapped even
        // though onOptionsItemSelected still handles its id.
        if (!SessionRefresher.isFeatureEnabled("enable_meeting_recorder")) {
            menu.findItem(R.id.calls_meeting_recorder_action).setVisible(false);
            AppLog.debug("Meeting recorder disabled by remote config");
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_calls_screen, viewGroup, false);
        // The toolbar becomes the activity's action bar here and again in onResume; the cast
        // assumes the host is an AppCompatActivity.
        this.toolbar = view.findViewById(R.id.calls_toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(this.toolbar);
        this.appBarLayout = view.findViewById(R.id.app_bar_layout_calls);
        this.pagerAdapter = new CallsPagerAdapter(getChildFragmentManager(), getLifecycle());
        this.viewPager = view.findViewById(R.id.calls_view_pager);
        this.viewPager.setAdapter(this.pagerAdapter);
        // The limit equals the page count (4), so once loaded, all tab fragments stay alive
        // instead of being recreated on swipe.
        this.viewPager.setOffscreenPageLimit(this.pagerAdapter.getItemCount());
        this.tabLayout = view.findViewById(R.id.calls_tab_layout);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        setupTabs();
    }


    /**
     * Receives the NPS scheduler's result. When it is true, the method shows the feedback sheet in
     * the child fragment manager. It returns the flag unchanged.
     */
    private Boolean onRecorderEnabledChanged(Boolean enabled) {
        if (enabled) {
            NpsFeedbackSheet.show(getChildFragmentManager());
        }
        return enabled;
    }

    private void setupTabs() {
        // The mediator asks configureTab for each position and keeps the tabs in step with the
        // pager; attach relies on the adapter set in onCreateView.
        new TabLayoutMediator(this.tabLayout, this.viewPager, (tab, position) -> configureTab(tab, position)).attach();
        int selectedColor = ContextCompat.getColor(getActivity(), R.color.colorPrimary);
        int normalColor = ContextCompat.getColor(getActivity(), R.color.gong_gray_40);
        this.tabLayout.setTabTextColors(normalColor, selectedColor);
        this.tabLayout.setSelectedTabIndicatorColor(selectedColor);
    }

    /**
     * Positions must match the page order in CallsPagerAdapter. Any position past 3 leaves the tab
     * without text.
     */
    private static void configureTab(TabLayout.Tab tab, int position) {
        switch (position) {
            case 0:
                tab.setText(R.string.calls_screen_tab_my);
                return;
            case 1:
                tab.setText(R.string.calls_screen_tab_team);
                return;
            case 2:
                tab.setText(R.string.calls_screen_tab_company);
                return;
            case 3:
                tab.setText(R.string.calls_screen_tab_listen_later);
                return;
            default:
                return;
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // On every resume the fragment logs the screen and takes back the action bar. It also
        // expands the app bar without animation, so it is never shown collapsed from an earlier
        // visit. Finally it checks whether an NPS prompt is due.
        AnalyticsManager.getInstance().screen(getClass());
        ((AppCompatActivity) getActivity()).setSupportActionBar(this.toolbar);
        this.appBarLayout.setExpanded(true, false);
        NpsScheduler.INSTANCE.checkPromptDue(enabled -> onRecorderEnabledChanged(enabled));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Search and recorder each start their own activity and report the item as handled; other
        // ids go to the default handling.
        int itemId = menuItem.getItemId();
        if (itemId == R.id.calls_search_action) {
            SearchActivity.start(getActivity());
            return true;
        }
        if (itemId == R.id.calls_meeting_recorder_action) {
            MeetingRecorderActivity.start(getActivity());
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
