/*
 * Tests the deals tab. The licence and permission tests start the app on the tab and read the
 * request-info title. The board tests call ServerApi directly through fetch, which blocks until a
 * callback answers. They then build the spinner, adapter, sort sheet and activities themselves.
 * The process-death tests save an activity's state, destroy it and rebuild it from the bundle.
 * Sort choices are checked in PreferencesCache. The last test checks DealCardHelper's timeline
 * filling without any screen.
 */
package io.gong.mobileapp.screens.deals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapters.BoardSpinnerAdapter;
import app.network.ApiCallback;
import app.network.CachedResult;
import app.server.api.ServerApi;
import app.util.AppUtils;
import app.util.PreferencesCache;
import board.DealItem;
import board.DealRow;
import board.Resettable;
import com.android.volley.VolleyError;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.reflect.TypeToken;
import dealmodel.Board;
import dealmodel.BoardDetails;
import deals.BoardOverrides;
import deals.DealOwner;
import deals.DealStatus;
import io.gong.mobileapp.App;
import io.gong.mobileapp.AppModel;
import io.gong.mobileapp.Device;
import io.gong.mobileapp.R;
import io.gong.mobileapp.model.deals.SortCriteria;
import io.gong.mobileapp.screens.account.AccountActivity;
import io.gong.mobileapp.screens.account.AccountDetails;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The deals tab from the app's start refuses (no user holds the deals licence); the board's jobs
 * run from the code that follows the licence check, against the server stand-in.
 */
@RunWith(Device.Runner.class)
public class DealsTest {

    /** Signs in, starts the app and opens the deals tab; its onboarding is started, not yet shown. */
    private static Activity startOnDealsTab(String email, String password) {
        App.server();
        Device.setUp();
        App.signIn(email, password);
        Activity main = App.start(null);
        ((BottomNavigationView) main.findViewById(R.id.main_bottom_navigation)).setSelectedItemId(R.id.action_deals);
        return main;
    }

    private static String requestInfoTitle(Activity main) {
        return ((TextView) main.findViewById(R.id.request_info_deals).findViewById(R.id.text_view_request_info_title)).getText().toString();
    }

    @Test
    public void tabWithoutLicenceShowsOnboardingOnceThenNoLicence() {
        Activity main = startOnDealsTab("dana@acme.example", "dana-pass-1");
        // follow returns the activity main started, here the onboarding screen.
        Activity onboarding = App.follow(main);
        assertEquals(DealsOnBoardingActivity.class, onboarding.getClass());
        onboarding.findViewById(R.id.button_deals_on_boarding_close).performClick();
        assertTrue(onboarding.isFinishing());
        // Closing the onboarding clears the preference, so the tab goes on to the no-licence view.
        assertFalse(PreferencesCache.getInstance().shouldShowDealsOnBoarding());
        assertEquals(main.getString(R.string.no_license_deals_title), requestInfoTitle(main));
    }

    @Test
    public void tabWithoutDealsPermissionShowsNoPermission() {
        Activity main = startOnDealsTab("lee@acme.example", "lee-pass-2");
        // This user gets the no-permission title and no onboarding screen.
        assertEquals(main.getString(R.string.no_permission_title), requestInfoTitle(main));
    }

    /** What DealsFragment loads once the check has passed: the boards, then the first board. */
    private static BoardDetails loadFirstBoard(Activity main, Spinner spinner) {
        List<Board> boards = fetch(callback -> ServerApi.getInstance().getBoards(-1, callback));
        // The spinner's selected item is the board whose details are fetched next.
        spinner.setAdapter(new BoardSpinnerAdapter(spinner, boards));
        BoardOverrides overrides = new BoardOverrides();
        // Owner overrides come from the signed-in user's id and team-manager flag.
        overrides.setOwner(new DealOwner(AppModel.getInstance().getUser().getId(), AppModel.getInstance().getUser().isTeamManager()));
        return fetch(callback -> ServerApi.getInstance().getBoardDetails(-1, ((Board) spinner.getSelectedItem()).getId(), overrides, null, callback));
    }

    private static <T> T fetch(Consumer<ApiCallback<CachedResult<T>>> call) {
        // Collects successes so the waiting thread can see the value the callback delivered.
        List<T> result = new ArrayList<>();
        call.accept(new ApiCallback<CachedResult<T>>() {
            @Override
            protected void onSuccess(CachedResult<T> value, boolean cached) {
                // If success arrives more than once, fetch returns the first value added.
                result.add(value.getValue());
            }

            @Override
            protected void onError(VolleyError error, boolean cached, boolean authError) {
                // Any error fails the test at once rather than leaving waitFor to wait.
                throw new AssertionError(error);
            }
        });
        App.waitFor(() -> !result.isEmpty());
        return result.get(0);
    }

    @Test
    public void boardLoadsIntoSpinnerCardsAndDealInfo() {
        Activity main = startOnDealsTab("dana@acme.example", "dana-pass-1");
        Spinner spinner = new Spinner(main);
        BoardDetails board = loadFirstBoard(main, spinner);
        // Takes the onboarding activity the tab started, so later follow calls return the
        // activities these tests start.
        App.follow(main);
        // The board with id 2 sits at spinner position 1.
        assertEquals(1, ((BoardSpinnerAdapter) spinner.getAdapter()).getPositionOf(2));
        assertTrue(board.getDeals().size() > 1);

        AccountDetails[] clicked = new AccountDetails[1];
        DealsAdapter adapter = new DealsAdapter(main, new DealsAdapter.OnDealActionListener() {
            @Override
            public void onDealClick(View view, AccountDetails account) {
                clicked[0] = account;
            }

            @Override
            public void onFilterHelpClick() {
            }
        });
        adapter.setSortFields(board.getSortOptions());
        List<DealItem> items = new ArrayList<>(board.getDeals());
        // A clone of the overrides goes first as the header row, so deal cards start at index 1
        // and the adapter does not share the board's own overrides object.
        items.add(0, (BoardOverrides) board.getOverrides().clone());
        adapter.submitList(items);
        RecyclerView list = new RecyclerView(main);
        list.setLayoutManager(new LinearLayoutManager(main));
        list.setAdapter(adapter);
        ((ViewGroup) main.findViewById(android.R.id.content)).addView(list, 1080, 4000);
        // More than two children means the header and at least two cards are laid out.
        App.waitFor(() -> list.getChildCount() > 2);

        // Only the status text before " sorted" is compared, not the sort description that
        // follows.
        assertEquals("Open deals", ((TextView) list.getChildAt(0).findViewById(R.id.text_view_filter_status)).getText().toString().split(" sorted")[0]);
        DealRow first = board.getDeals().get(0);
        View card = list.getChildAt(1);
        assertEquals(first.getAccountName(), ((TextView) card.findViewById(R.id.text_view_account_name)).getText().toString());
        // The click calls onDealClick, which stores the account used to start the info screen.
        card.findViewById(R.id.card_view_deal).performClick();

        DealInfoActivity.start(main, clicked[0], board.getActivityStartDate());
        Activity info = App.follow(main);
        assertEquals(first.getName(), ((TextView) info.findViewById(R.id.text_view_deal_name)).getText().toString());
        info.findViewById(R.id.button_open_account_activity).performClick();
        // The account screen the info activity starts is read from the application's list of
        // started activities.
        Intent account = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), account.getComponent().getClassName());
    }

    @Test
    public void boardDescriptionListsItsItems() {
        Activity main = startOnDealsTab("dana@acme.example", "dana-pass-1");
        BoardDetails board = loadFirstBoard(main, new Spinner(main));
        App.follow(main);
        DealBoardDescriptionActivity.start(main, board.getDescription());
        Activity description = App.follow(main);
        ViewGroup rows = description.findViewById(R.id.linear_layout_board_description_container);
        // One row per description item, and the first row's label is the first item's title.
        assertEquals(board.getDescription().getItems().size(), rows.getChildCount());
        assertEquals(board.getDescription().getItems().get(0).getTitle(),
                ((TextView) rows.getChildAt(0).findViewById(R.id.text_view_deal_info_label)).getText().toString());
    }

    @Test
    public void sortSheetFlipsTheSortedFieldAndSortsByAnother() {
        Activity main = startOnDealsTab("dana@acme.example", "dana-pass-1");
        BoardDetails board = loadFirstBoard(main, new Spinner(main));
        BoardOverrides overrides = board.getOverrides();
        SortCriteria.SortOrder order = overrides.getSortCriteria().getSortOrder();
        DealsSortBottomSheet sheet = new DealsSortBottomSheet(overrides, board.getSortOptions());
        sheet.show(((FragmentActivity) main).getSupportFragmentManager(), null);
        App.waitFor(() -> sheet.getView() != null);
        ViewGroup options = (ViewGroup) sheet.getView();
        View selected = null;
        View other = null;
        // Child 0 is skipped; each later child counts as a sort option, and the last unselected
        // one becomes the other choice.
        for (int i = 1; i < options.getChildCount(); i++) {
            if (options.getChildAt(i).isSelected()) {
                selected = options.getChildAt(i);
            } else {
                other = options.getChildAt(i);
            }
        }
        // Clicking the option that is already selected flips its order, which lands in
        // PreferencesCache.
        selected.performClick();
        assertEquals(order == SortCriteria.SortOrder.ASC ? SortCriteria.SortOrder.DESC : SortCriteria.SortOrder.ASC,
                PreferencesCache.getInstance().getDealBoardOverrides().getSortCriteria().getSortOrder());
        other.performClick();
        // Each option's tag holds its sort field, which becomes the stored sort field.
        assertEquals(other.getTag(), PreferencesCache.getInstance().getDealBoardOverrides().getSortCriteria().getField());
    }

    @Test
    public void sortSheetRestoredAfterProcessDeathStillSorts() {
        FragmentActivity main = (FragmentActivity) startOnDealsTab("dana@acme.example", "dana-pass-1");
        BoardDetails board = loadFirstBoard(main, new Spinner(main));
        // A second instance of the main activity's class from the same intent hosts the sheet that
        // will be restored.
        ActivityController<? extends FragmentActivity> before = Robolectric.buildActivity(main.getClass(), main.getIntent()).setup();
        DealsSortBottomSheet shown = new DealsSortBottomSheet(board.getOverrides(), board.getSortOptions());
        shown.show(before.get().getSupportFragmentManager(), "sort");
        App.waitFor(() -> shown.getView() != null);
        Bundle saved = new Bundle();
        before.saveInstanceState(saved).pause().stop().destroy();

        FragmentActivity restored = Robolectric.buildActivity(main.getClass(), main.getIntent()).setup(saved).get();
        // The fragment manager recreates the sheet from saved state under its "sort" tag.
        DealsSortBottomSheet sheet = (DealsSortBottomSheet) restored.getSupportFragmentManager().findFragmentByTag("sort");
        App.waitFor(() -> sheet.getView() != null);
        ViewGroup options = (ViewGroup) sheet.getView();
        View other = null;
        for (int i = 1; i < options.getChildCount(); i++) {
            // Keeps the last option that is not selected.
            other = options.getChildAt(i).isSelected() ? other : options.getChildAt(i);
        }
        other.performClick();
        assertEquals(other.getTag(), PreferencesCache.getInstance().getDealBoardOverrides().getSortCriteria().getField());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void filterSideSheetReturnsPeriodAndStatusesButNeedsOne() {
        FragmentActivity main = (FragmentActivity) startOnDealsTab("dana@acme.example", "dana-pass-1");
        App.follow(main);
        DealOwner owner = new DealOwner(AppModel.getInstance().getUser().getId(), false);
        DealsSortAndFilterActivity.start(main, main.getSupportFragmentManager().findFragmentByTag("f1"), 1000,
                owner, BoardOverrides.ClosePeriod.CLOSING_THIS_MONTH, "1", null);
        Activity filter = App.follow(main);
        View done = filter.findViewById(R.id.deals_filter_done_button);
        // After this click no status is checked, so Done turns disabled; one status must stay
        // checked.
        filter.findViewById(R.id.check_box_deals_filter_status_open).performClick();
        assertFalse(done.isEnabled());
        filter.findViewById(R.id.check_box_deals_filter_status_closed_won).performClick();
        filter.findViewById(R.id.radio_button_deals_filter_next_quarter).performClick();
        done.performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        Intent result = shadowOf(filter).getResultIntent();
        assertEquals(BoardOverrides.ClosePeriod.CLOSING_NEXT_QUARTER, result.getSerializableExtra(DealsSortAndFilterActivity.EXTRA_CLOSE_DATE));
        // Only WON is left checked, and the result returns it as a set.
        assertEquals(Set.of(DealStatus.WON), result.getSerializableExtra(DealsSortAndFilterActivity.EXTRA_STATUS));
        assertEquals(owner, result.getSerializableExtra(DealsSortAndFilterActivity.EXTRA_DEAL_OWNER));
    }

    @Test
    public void filterSideSheetRestoredAfterProcessDeathReturnsTheStatusesShown() {
        FragmentActivity main = (FragmentActivity) startOnDealsTab("dana@acme.example", "dana-pass-1");
        App.follow(main);
        DealOwner owner = new DealOwner(AppModel.getInstance().getUser().getId(), false);
        DealsSortAndFilterActivity.start(main, main.getSupportFragmentManager().findFragmentByTag("f1"), 1000,
                owner, BoardOverrides.ClosePeriod.CLOSING_THIS_MONTH, "1", null);
        // The start intent is taken from the shadow so the test can build the activity itself.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // As across processes, the sheet gets its own copy of the statuses; the system keeps the intent as sent.
        Intent delivered = new Intent(intent).putExtra(DealsSortAndFilterActivity.EXTRA_STATUS,
                new HashSet<>((Set<?>) intent.getSerializableExtra(DealsSortAndFilterActivity.EXTRA_STATUS)));
        // The first instance gets its own copy of the status set, so its clicks cannot change the
        // set held in the original intent.
        ActivityController<DealsSortAndFilterActivity> first = Robolectric.buildActivity(DealsSortAndFilterActivity.class, delivered).setup();
        first.get().findViewById(R.id.check_box_deals_filter_status_open).performClick();
        first.get().findViewById(R.id.check_box_deals_filter_status_closed_won).performClick();
        Bundle saved = new Bundle();
        first.saveInstanceState(saved).pause().stop().destroy();

        // Rebuilt from the untouched intent plus the saved bundle, so the checked statuses must
        // come from saved state.
        Activity filter = Robolectric.buildActivity(DealsSortAndFilterActivity.class, intent).setup(saved).get();
        assertFalse(((CheckBox) filter.findViewById(R.id.check_box_deals_filter_status_open)).isChecked());
        assertTrue(((CheckBox) filter.findViewById(R.id.check_box_deals_filter_status_closed_won)).isChecked());
        filter.findViewById(R.id.deals_filter_done_button).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        assertEquals(Set.of(DealStatus.WON), shadowOf(filter).getResultIntent().getSerializableExtra(DealsSortAndFilterActivity.EXTRA_STATUS));
    }

    @Test
    public void timelineHasOneSlotPerDayOfTheLastTwentyDays() {
        // 24 × 3600 × 1000 = 86,400,000 ms in one day.
        long day = 24L * 3600 * 1000;
        long now = System.currentTimeMillis();
        // Three entries: 30 days ago, 3 days ago and now.
        List<Resettable> days = AppUtils.getGson().fromJson("[{\"inbound\":1,\"startDate\":{\"epochMillis\":" + (now - 30 * day)
                        + "}},{\"inbound\":2,\"startDate\":{\"epochMillis\":" + (now - 3 * day)
                        + "}},{\"outbound\":4,\"startDate\":{\"epochMillis\":" + now + "}}]",
                new TypeToken<List<Resettable>>() { }.getType());
        List<Resettable> filled = DealCardHelper.fillTimelineGaps(days);
        // Twenty slots, oldest first. Today is index 19 and three days ago is index 16. The
        // 30-day-old entry falls outside the window and is dropped. Days with no entry, such as
        // index 17, hold Resettable.EMPTY.
        assertEquals(20, filled.size());
        assertEquals(2, filled.get(16).getInbound());
        assertEquals(Resettable.EMPTY, filled.get(17));
        assertEquals(4, filled.get(19).getOutbound());
        // A null list still yields a single slot.
        assertEquals(1, DealCardHelper.fillTimelineGaps(null).size());
    }
}
