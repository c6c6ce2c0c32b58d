/*
 * Checks the info page of the call screen for a call opened by link. It switches the pager to page
 * 2 and lets the main looper run. It then reads the customer and stage texts and the participant
 * rows, and clicks the related-calls line to expand that list. The SignedIn rule starts the stub
 * server and signs in before each test, and stops the server after it.
 */
package app.callinfo;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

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


/** The call screen's info tab: the account, the participants and the related calls. */
@RunWith(Device.Runner.class)
public class CallInfoFragmentTest {
    @Rule
    public final App.SignedIn session = new App.SignedIn();


    /**
     * Returns the text of the TextView with this id below root. It fails with a ClassCastException
     * if the view is another type, and with a NullPointerException if root has no view with that
     * id.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void showsParticipantsAndRelatedCalls() {
        CallScreenActivity screen = CallScreens.open("id=3101");
        ((ViewPager) screen.findViewById(R.id.call_screen_activity_view_pager)).setCurrentItem(2);
        // A condition that already holds skips waitFor's loop, so this only idles the main looper
        // once and runs the work the page change posted.
        App.waitFor(() -> true);
        View info = screen.findViewById(R.id.table_layout_info_tab);
        assertEquals("Globex", text(info, R.id.text_view_info_tab_customer));
        assertEquals("Stage in call: Discovery", text(info, R.id.text_view_info_tab_call_stage));

        RecyclerView participants = screen.findViewById(R.id.participants_recycler_view);
        // getChildCount counts the rows laid out as child views, not the adapter's items.
        assertEquals(4, participants.getChildCount());
        assertEquals("Dana Reyes", text(participants.getChildAt(0), R.id.participant_name));
        assertEquals("IT Director, Globex", text(participants.getChildAt(2), R.id.participant_title));

        TextView related = screen.findViewById(R.id.text_view_info_tab_related_calls);
        assertEquals("2 related calls with Globex", related.getText().toString());
        related.performClick();
        // Idles the looper once more so the click's posted work has run before the list's
        // visibility is read.
        App.waitFor(() -> true);
        RecyclerView relatedCalls = screen.findViewById(R.id.related_calls_recycler_view);
        assertEquals(View.VISIBLE, relatedCalls.getVisibility());
        assertEquals("Globex technical deep dive", text(relatedCalls.getChildAt(0), R.id.related_call_title));
    }
}
