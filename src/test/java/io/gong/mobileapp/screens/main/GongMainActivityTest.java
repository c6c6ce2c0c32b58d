/*
 * Checks what a signed-in start shows. Each test starts a StubServer, stores a session through
 * startSignedIn, optionally passes a link as the start Uri, and stops the server at the end. The
 * first test clicks every bottom-navigation item and checks both the ViewPager2 position and the
 * fragment behind it. The remaining tests check which activity or tab a call, deals or
 * saved-search link reaches, and the toast shown for a call link without an id.
 */
package io.gong.mobileapp.screens.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.view.Menu;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import app.calls.CallsFragment;
import app.preferences.SettingsFragment;
import app.util.PreferencesCache;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import io.gong.mobileapp.App;
import io.gong.mobileapp.AppModel;
import io.gong.mobileapp.Device;
import io.gong.mobileapp.R;
import io.gong.mobileapp.screens.call.CallScreenActivity;
import io.gong.mobileapp.screens.deals.DealsFragment;
import io.gong.mobileapp.screens.search.results.SearchResultsActivity;

import notifications.NotificationsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The main screen a signed-in start reaches, its tabs, and the links it routes. */
@RunWith(Device.Runner.class)
public class GongMainActivityTest {

    private static Activity startSignedIn(String link) {
        // Device setup and sign-in run before App.start, so the stored session decides where the
        // start lands. A null link is passed on as a null Uri.
        Device.setUp();
        App.signIn("dana@acme.example", "dana-pass-1");
        return App.start(link == null ? null : Uri.parse(link));
    }

    private static Fragment page(Activity main, int position) {
        // ViewPager2's fragment adapter tags each page "f" plus its item id. This lookup relies on
        // that id being the page position, so page 1 is "f1".
        return ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("f" + position);
    }

    @Test
    public void mainScreenShowsItsTabsAndEachTabOpensItsFragment() {
        StubServer server = App.server();
        Activity main = startSignedIn(null);
        assertEquals(GongMainActivity.class, main.getClass());

        BottomNavigationView navigation = main.findViewById(R.id.main_bottom_navigation);
        ViewPager2 pager = main.findViewById(R.id.main_activity_view_pager);
        Menu menu = navigation.getMenu();
        String[] titles = {"Calls", "Deals", "Notifications", "More"};
        Class<?>[] pages = {CallsFragment.class, DealsFragment.class, NotificationsFragment.class, SettingsFragment.class};
        // Titles and fragment classes are parallel arrays indexed by menu position, and the menu
        // must have exactly as many items as there are titles.
        assertEquals(titles.length, menu.size());
        // A fresh start selects the calls item with the pager on page 0, before any click.
        assertEquals(R.id.action_calls, navigation.getSelectedItemId());
        assertEquals(0, pager.getCurrentItem());
        // The loop runs from the last tab down to the first, so every click is a real switch away
        // from the current page, and the last click returns to Calls.
        for (int i = titles.length - 1; i >= 0; i--) {
            assertEquals(titles[i], menu.getItem(i).getTitle().toString());
            main.findViewById(menu.getItem(i).getItemId()).performClick();
            App.follow(main);
            assertEquals(i, pager.getCurrentItem());
            assertTrue(pages[i].isInstance(page(main, i)));
            // The fragment must be resumed, not only created, which shows it is the page actually
            // on screen.
            assertTrue(page(main, i).isResumed());
        }
        server.stop();
    }

    @Test
    public void callLinkOpensTheCallScreen() {
        StubServer server = App.server();
        Activity call = startSignedIn("https://app.company.example/call?id=3101&play=12.5");
        assertEquals(CallScreenActivity.class, call.getClass());
        // The id query parameter arrives as the long extra EXTRA_CALL_ID. The default 0 would show
        // up if the extra were missing; the play value is not checked.
        assertEquals(3101L, call.getIntent().getLongExtra(CallScreenActivity.EXTRA_CALL_ID, 0));
        server.stop();
    }

    @Test
    public void dealsLinkOpensTheDealsTab() {
        StubServer server = App.server();
        // The deals onboarding flag is cleared before start, so the link is checked against the
        // deals tab itself.
        PreferencesCache.getInstance().setShouldShowDealsOnBoarding(false);
        Activity main = startSignedIn("https://app.company.example/deals");
        assertEquals(GongMainActivity.class, main.getClass());
        BottomNavigationView navigation = main.findViewById(R.id.main_bottom_navigation);
        assertEquals(R.id.action_deals, navigation.getSelectedItemId());
        // The deals link selects the deals item and moves the pager to position 1, tagged "f1".
        assertEquals(1, ((ViewPager2) main.findViewById(R.id.main_activity_view_pager)).getCurrentItem());
        assertTrue(page(main, 1) instanceof DealsFragment);
        server.stop();
    }

    @Test
    public void savedSearchLinkSwitchesWorkspaceThenOpensItsResults() {
        StubServer server = App.server();
        Activity results = startSignedIn("https://app.company.example/calls?query-id=801&workspace-id=102");
        assertEquals(SearchResultsActivity.class, results.getClass());
        // The workspace switch happens before the results open: AppModel already holds workspace
        // 102 when SearchResultsActivity is reached.
        assertEquals(102L, AppModel.getInstance().getWorkspaceId());
        server.stop();
    }

    @Test
    public void callLinkWithoutIdIsReportedAndTheMainScreenStays() {
        StubServer server = App.server();
        Activity main = startSignedIn("https://app.company.example/call?play=3");
        assertEquals(GongMainActivity.class, main.getClass());
        // Without an id the link reports the literal "Invalid link to call", and the start stays
        // on the main screen.
        assertEquals("Invalid link to call", ShadowToast.getTextOfLatestToast());
        server.stop();
    }
}
