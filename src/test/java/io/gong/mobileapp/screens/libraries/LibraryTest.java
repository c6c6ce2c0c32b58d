/*
 * Drives the call library through the UI. One helper signs in, switches to the more tab, clicks
 * its library preference and checks that a LibraryActivity was reached. A second helper waits
 * until that screen's RecyclerView has an adapter and at least one laid-out row. The tests then
 * read row text by view id and scroll to rows that are not yet bound. They also click folder cards
 * and call rows to walk from the root into sub-folders and, finally, to the intent that opens the
 * call screen.
 */
package io.gong.mobileapp.screens.libraries;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import io.gong.mobileapp.App;
import io.gong.mobileapp.Device;
import io.gong.mobileapp.R;
import io.gong.mobileapp.screens.call.CallScreenActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import zalreto.CallSegment;

/** The library, opened from the more tab: GET v1/home/call-library?folderId=-1. */
@RunWith(Device.Runner.class)
public class LibraryTest {

    /**
     * The cast is unchecked, so the id must belong to a TextView inside that row's layout, or this
     * throws ClassCastException.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Signs in as Dana and opens the library's root from the more tab. */
    private static Activity openLibrary() {
        App.server();
        Device.setUp();
        App.signIn("dana@acme.example", "dana-pass-1");
        FragmentActivity main = (FragmentActivity) App.start(null);
        ((BottomNavigationView) main.findViewById(R.id.main_bottom_navigation)).setSelectedItemId(R.id.action_more);
        // The more tab is the fourth pager page, tagged "f3". Its fragment's view exists only once
        // the pager has created it, so the lookup below would fail on a null view without this
        // wait.
        App.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("f3").getView() != null);
        PreferenceFragmentCompat more = (PreferenceFragmentCompat) main.getSupportFragmentManager().findFragmentByTag("f3")
                .getChildFragmentManager().findFragmentById(R.id.settings_fragments_container);
        // The preference is found by its key "library". If that key changes, findPreference
        // returns null and the click fails.
        more.findPreference("library").performClick();

        Activity library = App.follow(main);
        assertEquals(LibraryActivity.class, library.getClass());
        return library;
    }

    /** The rows of a library screen once its contents are shown. */
    private static RecyclerView rows(Activity library) {
        RecyclerView rows = library.findViewById(R.id.recycler_view_library);
        // Waiting only for the adapter could return before any row is laid out, and callers read
        // getChildAt(0) straight away.
        App.waitFor(() -> rows.getAdapter() != null && rows.getChildCount() > 0);
        return rows;
    }

    @Test
    public void rootListsPrivateFoldersFirstWithTheirCounts() {
        RecyclerView rows = rows(openLibrary());
        // getItemCount counts all three root entries. getChildAt, by contrast, indexes only
        // laid-out views, which is why row 0 is read directly and row 2 is reached by scrolling.
        assertEquals(3, rows.getAdapter().getItemCount());
        assertEquals("Dana's picks", text(rows.getChildAt(0), R.id.text_view_subfolder_name));
        // The summary text follows the entry's contents. A folder with one call reads "1 call",
        // and the last folder, holding two sub-folders, reads "2 folders".
        assertEquals("1 call", text(rows.getChildAt(0), R.id.text_view_subfolder_content_summary));
        rows.scrollToPosition(2);
        // After scrolling, the view holder for position 2 is bound only on a later layout pass, so
        // the test waits for it rather than reading it at once.
        App.waitFor(() -> rows.findViewHolderForAdapterPosition(2) != null);
        View last = rows.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("Sales onboarding", text(last, R.id.text_view_subfolder_name));
        assertEquals("2 folders", text(last, R.id.text_view_subfolder_content_summary));
    }

    @Test
    public void aSubFolderOpensItsOwnListAndACallOpensWithItsHighlights() {
        Activity root = openLibrary();
        RecyclerView rows = rows(root);
        rows.scrollToPosition(2);
        App.waitFor(() -> rows.findViewHolderForAdapterPosition(2) != null);
        // The click goes to the card view found by id, so that id has to remain the clickable
        // target inside a sub-folder row.
        rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.card_view_library_subfolder).performClick();
        Activity onboarding = App.follow(root);
        assertEquals(LibraryActivity.class, onboarding.getClass());
        // Inside the onboarding folder the first row is the Discovery sub-folder. Opening it leads
        // to a list whose first row is a call.
        View discovery = rows(onboarding).getChildAt(0);
        assertEquals("Discovery", text(discovery, R.id.text_view_subfolder_name));
        discovery.findViewById(R.id.card_view_library_subfolder).performClick();

        Activity calls = App.follow(onboarding);
        rows(calls).getChildAt(0).findViewById(R.id.relative_layout_library_call).performClick();
        // A call row starts CallScreenActivity. The test reads that intent from the library
        // activity's started activities instead of launching it.
        Intent call = shadowOf(calls).getNextStartedActivity();
        assertEquals(CallScreenActivity.class.getName(), call.getComponent().getClassName());
        // The highlights travel as a serializable extra and are compared by list equality, so both
        // CallSegment values must match in order.
        assertEquals(List.of(new CallSegment(45, 130), new CallSegment(540, 600)),
                call.getSerializableExtra(CallScreenActivity.EXTRA_SNIPPET_HIGHLIGHTS));
    }
}
