/*
 * Opens the call screen by link and checks transcript search on page 3 of its pager. One test
 * submits a query, waits for the result rows and taps the first, which must move the player. The
 * other opens a link carrying a t parameter, which must select page 3 on its own and fill the
 * search bar from the tracker. Both tests use the SignedIn rule's session.
 */
package app.callsearch;

import static org.junit.Assert.assertEquals;

import android.widget.SearchView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import io.gong.mobileapp.App;
import io.gong.mobileapp.Device;
import io.gong.mobileapp.R;
import io.gong.mobileapp.screens.call.CallScreenActivity;
import io.gong.mobileapp.screens.call.CallScreens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;


/** The call screen's transcript search (GET v1/call/search): a hit seeks the player. */
@RunWith(Device.Runner.class)
public class CallSearchFragmentTest {
    @Rule
    public final App.SignedIn session = new App.SignedIn();


    @Test
    public void hitSeeksThePlayer() {
        CallScreenActivity screen = CallScreens.open("id=3101");
        ((ViewPager) screen.findViewById(R.id.call_screen_activity_view_pager)).setCurrentItem(3);
        ((SearchView) screen.findViewById(R.id.svSearchBar)).setQuery("pricing", true);
        RecyclerView hits = screen.findViewById(R.id.search_recycler_view_results);
        // Waits until exactly two hit rows are laid out.
        App.waitFor(() -> hits.getChildCount() == 2);

        // Priya asks about pricing at 5:00.
        hits.getChildAt(0).performClick();
        // The position is in milliseconds: 5 minutes × 60 s × 1000 = 300000.
        assertEquals(300_000, screen.getPlayerController().getPosition());
    }

    @Test
    public void trackerLinkOpensTheTrackersHits() {
        // GET v1/call/search-for-tracker: the tracker's keywords (pricing, price, discount).
        CallScreenActivity screen = CallScreens.open("id=3102&t=tr-pricing");
        // The link alone selected page 3; no setCurrentItem call is made here.
        assertEquals(3, ((ViewPager) screen.findViewById(R.id.call_screen_activity_view_pager)).getCurrentItem());
        RecyclerView hits = screen.findViewById(R.id.search_recycler_view_results);
        App.waitFor(() -> hits.getChildCount() > 0);
        // The search bar holds the tracker's name, read once its hits are shown.
        assertEquals("Pricing", ((SearchView) screen.findViewById(R.id.svSearchBar)).getQuery().toString());
    }
}
