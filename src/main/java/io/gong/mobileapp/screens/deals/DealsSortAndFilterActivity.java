/*
 * Shows a side sheet that slides in from the right, where the user picks a deal owner (a member or
 * a team), a close period and a set of deal statuses, and returns the picks to the calling
 * fragment as intent extras. The static start method packs the current filters into extras.
 * onCreate restores the owner and statuses from saved state or the intent, then tags each radio
 * button and check box with its enum name. The listeners turn those tags back into enums to update
 * the owner, closePeriod and selectedStatuses fields. Done returns RESULT_OK with those values, a
 * tap on the dimmed background returns RESULT_CANCELED, and finish plays the slide-out animation.
 */
package io.gong.mobileapp.screens.deals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.analytics2.AnalyticsManager;
import app.analytics2.DealsPageEvent;
import app.analytics2.DealsProperty;
import app.util.AppLog;
import app.util.AppUtils;

import com.google.android.material.textfield.TextInputLayout;

import io.gong.mobileapp.AppModel;
import io.gong.mobileapp.R;
import io.gong.mobileapp.model.user.ExtendedUserDetails;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import deals.BoardOverrides;
import deals.DealOwner;
import deals.DealStatus;

public class DealsSortAndFilterActivity extends AppCompatActivity {

    /**
     * Prefixing keys with the class name keeps them from clashing with other extras in the same
     * intent; the same keys are reused for the saved-state bundle.
     */
    private static final String EXTRA_PREFIX = DealsSortAndFilterActivity.class.getName() + ".";

    public static final String EXTRA_DEAL_OWNER = EXTRA_PREFIX + "EXTRA_DEAL_OWNER";
    public static final String EXTRA_CLOSE_DATE = EXTRA_PREFIX + "EXTRA_CLOSE_DATE";
    public static final String EXTRA_BOARD_ID = EXTRA_PREFIX + "EXTRA_BOARD_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "EXTRA_STATUS";

    /**
     * Used only in onCreate to tag each radio button with its period's name; afterwards radios are
     * found by tag, so a period with no entry here can't be shown as checked.
     */
    private static final Map<BoardOverrides.ClosePeriod, Integer> closePeriodViewIds =
            new HashMap<>(BoardOverrides.ClosePeriod.values().length);
    /**
     * Maps each status to its check box so the box can be tagged with the status name that
     * setStatusChecks and the click listener look up.
     */
    private static final Map<DealStatus, Integer> statusViewIds;

    static {

        closePeriodViewIds.put(BoardOverrides.ClosePeriod.CLOSING_PREV_MONTH,
                R.id.radio_button_deals_filter_last_month);
        closePeriodViewIds.put(BoardOverrides.ClosePeriod.CLOSING_PREV_QUARTER,
                R.id.radio_button_deals_filter_last_quarter);
        closePeriodViewIds.put(BoardOverrides.ClosePeriod.CLOSING_PREV_YEAR,
                R.id.radio_button_deals_filter_last_year);
        closePeriodViewIds.put(BoardOverrides.ClosePeriod.CLOSING_THIS_MONTH,
                R.id.radio_button_deals_filter_this_month);
        closePeriodViewIds.put(BoardOverrides.ClosePeriod.CLOSING_THIS_QUARTER,
                R.id.radio_button_deals_filter_this_quarter);
        closePeriodViewIds.put(BoardOverrides.ClosePeriod.CLOSING_THIS_YEAR,
                R.id.radio_button_deals_filter_this_year);
        closePeriodViewIds.put(BoardOverrides.ClosePeriod.CLOSING_NEXT_MONTH,
                R.id.radio_button_deals_filter_next_month);
        closePeriodViewIds.put(BoardOverrides.ClosePeriod.CLOSING_NEXT_QUARTER,
                R.id.radio_button_deals_filter_next_quarter);
        closePeriodViewIds.put(BoardOverrides.ClosePeriod.CLOSING_NEXT_YEAR,
                R.id.radio_button_deals_filter_next_year);

        statusViewIds = new HashMap<>(DealStatus.values().length);
        statusViewIds.put(DealStatus.OPEN, R.id.check_box_deals_filter_status_open);
        statusViewIds.put(DealStatus.LOST, R.id.check_box_deals_filter_status_closed_lost);
        statusViewIds.put(DealStatus.WON, R.id.check_box_deals_filter_status_closed_won);
    }

    private View sortFilterContainer;
    private View backgroundView;
    private View doneContainer;
    private View sideSheet;
    private Button doneButton;
    /**
     * Current owner selection; assigned only through applyOwner so the input text and Done state
     * stay in step with it.
     */
    private DealOwner owner;
    private BoardOverrides.ClosePeriod closePeriod;
    private AutoCompleteTextView teamOrMemberInput;
    private String boardId;
    /**
     * Mutated by the check box listeners; when it is empty, updateDoneButton keeps Done disabled.
     */
    private Set<DealStatus> selectedStatuses = new HashSet<>();

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AnalyticsManager.getInstance().screen(getClass());

        setContentView(R.layout.activity_deals_sort_and_filter);

        sortFilterContainer = findViewById(R.id.deals_sort_filter_container);
        doneContainer = findViewById(R.id.deals_filter_done_container);
        sideSheet = findViewById(R.id.deals_sort_filter_side_sheet);
        doneButton = findViewById(R.id.deals_filter_done_button);
        doneButton.setOnClickListener(this::onDoneClicked);

        final TextInputLayout inputLayout = findViewById(R.id.text_input_layout_team_or_member);
        // The end icon clears the text and reopens the keyboard but leaves the owner field as it
        // was; with empty text, updateDoneButton disables Done.
        inputLayout.setEndIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                teamOrMemberInput.setText(null);
                teamOrMemberInput.requestFocus();
                teamOrMemberInput.dismissDropDown();
                AppUtils.setKeyboardVisible(teamOrMemberInput, true);
                updateDoneButton();
            }
        });

        teamOrMemberInput = findViewById(R.id.edit_text_deals_filter_team_or_member);
        final TeamOrMemberAdapter adapter = new TeamOrMemberAdapter(this);
        teamOrMemberInput.setAdapter(adapter);
        teamOrMemberInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dropdown holds TeamOrMemberItem objects, so the cast matches what
                // TeamOrMemberAdapter adds; a plain DealOwner is built from its id and team flag.
                final TeamOrMemberAdapter.TeamOrMemberItem item =
                        (TeamOrMemberAdapter.TeamOrMemberItem) parent.getItemAtPosition(position);
                AppUtils.setKeyboardVisible(teamOrMemberInput, false);
                teamOrMemberInput.dismissDropDown();
                applyOwner(new DealOwner(item.getOwnerId(), item.isTeam()));
            }
        });

        Intent intent = getIntent();

        // Saved state wins over the intent so a choice made before recreation survives; with
        // neither, the signed-in user becomes the owner.
        DealOwner owner = (DealOwner) (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_DEAL_OWNER)
                ? savedInstanceState.getSerializable(EXTRA_DEAL_OWNER) : intent.getSerializableExtra(EXTRA_DEAL_OWNER));
        if (owner == null) {
            owner = createDefaultOwner();
        }
        applyOwner(owner);

        // closePeriod and boardId are read from the intent only, not from saved state.
        closePeriod = (BoardOverrides.ClosePeriod) intent.getSerializableExtra(EXTRA_CLOSE_DATE);
        boardId = intent.getStringExtra(EXTRA_BOARD_ID);
        // The statuses arrive as a serialized set, so the cast is unchecked; the result can be
        // null when neither bundle holds the key.
        selectedStatuses = (Set<DealStatus>) (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_STATUS)
                ? savedInstanceState.getSerializable(EXTRA_STATUS) : intent.getSerializableExtra(EXTRA_STATUS));

        // Tag each radio button and check box with the name of the value it stands for.
        for (final BoardOverrides.ClosePeriod closePeriod : closePeriodViewIds.keySet()) {
            final Integer viewId = closePeriodViewIds.get(closePeriod);
            if (viewId == null) {
                AppLog.warn("Cannot find id for: '" + closePeriod.name() + "'.");
                continue;
            }
            // The tag set here is the period's enum name, which the radio group listener later
            // passes to ClosePeriod.valueOf.
            final View view = findViewById(viewId);
            view.setTag(closePeriod.name());
        }

        for (final DealStatus status : statusViewIds.keySet()) {
            findViewById(statusViewIds.get(status)).setTag(status.name());
        }

        // Must run after tagging, because selectClosePeriodRadio finds the radio button by its
        // tag.
        selectClosePeriodRadio();

        if (selectedStatuses != null) {
            // Checks the box of each status that came in, so the sheet opens showing the caller's
            // current filter.
            setStatusChecks(true);
        }

        final View resetButton = findViewById(R.id.text_view_deals_filter_reset_button);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetFilters();
            }
        });

        backgroundView = findViewById(R.id.deals_sort_filter_background);
        backgroundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dropping the listener means further taps while the slide-out plays can't set a
                // result, track or finish a second time.
                backgroundView.setOnClickListener(null);
                setResult(Activity.RESULT_CANCELED, null);
                AnalyticsManager.getInstance().trackEventWithParam(
                        DealsPageEvent.DEALS_SORT_FILTER_DIALOG_BACKGROUND, DealsProperty.BOARD_ID, boardId);
                finish();
            }
        });

        // Listeners are bound after the initial radio and check box states are set.
        bindListeners();
        updateDoneButton();
        showSideSheet();
    }

    @Override
    public void finish() {
        super.finish();
        // super.finish runs first; hideSideSheet then plays the slide-out while the pending
        // transition keeps the window on screen.
        hideSideSheet();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the edited statuses when the activity is recreated.
        outState.putSerializable(EXTRA_STATUS, (Serializable) selectedStatuses);
        // Saved so onCreate can prefer it over the intent extra.
        outState.putSerializable(EXTRA_DEAL_OWNER, owner);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // A tap outside the focused text field clears its focus and hides the keyboard. Raw
        // coordinates and the global visible rect are both screen coordinates, so with the field
        // spanning y 200 to 340, a tap at y 900 falls outside.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    v.clearFocus();
                    AppUtils.setKeyboardVisible(teamOrMemberInput, false);
                }
            }
        }

        // The event is dispatched normally either way, so the tap still reaches its target.
        return super.dispatchTouchEvent(ev);
    }

    private Intent buildResultIntent() {
        final Intent intent = new Intent();
        // boardId is not returned, only the owner, close period and statuses.
        intent.putExtra(EXTRA_DEAL_OWNER, owner);
        intent.putExtra(EXTRA_CLOSE_DATE, closePeriod);
        intent.putExtra(EXTRA_STATUS, (Serializable) selectedStatuses);
        return intent;
    }

    private DealOwner createDefaultOwner() {
        final ExtendedUserDetails user = AppModel.getInstance().getUser();
        // A team manager's default owner is their team; anyone else gets themselves as a member.
        return new DealOwner(user.getId(), user.isTeamManager());
    }

    private void showSideSheet() {

        backgroundView.setAlpha(0);
        // Fades the background from 0 to 30% opacity over 300 ms while both panels slide in.
        backgroundView.animate().alpha(0.3f).setDuration(300);

        sideSheet.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_from_right));
        doneContainer.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_from_right));
    }

    private void hideSideSheet() {

        // Stops any running slide-in so the slide-out starts from the panels' current place.
        backgroundView.clearAnimation();
        doneContainer.clearAnimation();
        sideSheet.clearAnimation();

        backgroundView.animate().alpha(0f).setDuration(300);

        final Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_to_right);
        // The container is hidden when the done container's animation ends, so nothing is left
        // showing after the slide.
        animation.setAnimationListener(new EndAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                sortFilterContainer.setVisibility(View.INVISIBLE);
            }
        });
        doneContainer.startAnimation(animation);

        sideSheet.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_to_right));

        // Replaces the default exit transition with one that waits, so the window stays visible
        // while the slide-out plays.
        overridePendingTransition(0, R.anim.wait_for_animation);
    }

    public static void start(
            final Activity parent, final Fragment fragment, final int requestCode, final DealOwner owner,
            final BoardOverrides.ClosePeriod closePeriod, final String boardId, final Set<DealStatus> selectedStatuses) {

        // The context comes from the fragment, and the result goes back to the fragment's
        // onActivityResult under requestCode.
        final Intent intent = new Intent(fragment.getContext(), DealsSortAndFilterActivity.class);

        intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);

        intent.putExtra(EXTRA_DEAL_OWNER, owner);
        intent.putExtra(EXTRA_CLOSE_DATE, closePeriod);
        intent.putExtra(EXTRA_BOARD_ID, boardId);
        // A null set defaults to {OPEN}. Either way a new HashSet is passed, so the extra is a
        // serializable mutable set that this activity can edit.
        intent.putExtra(EXTRA_STATUS, new HashSet<DealStatus>(selectedStatuses == null ?
                Collections.singleton(DealStatus.OPEN) : selectedStatuses));
        fragment.startActivityForResult(intent, requestCode);

        // Turns off the default open transition because the sheet runs its own slide-in.
        parent.overridePendingTransition(0, 0);
    }

    private void updateDoneButton() {

        // With no status Done is disabled. Otherwise it is enabled whenever the owner text is
        // non-empty, whether or not the text matches a listed owner.
        if (selectedStatuses.isEmpty()) {
            doneButton.setEnabled(false);
        } else {

            // TODO: Verify content of autocomplete input.
            doneButton.setEnabled(
                    !TextUtils.isEmpty(teamOrMemberInput.getText()));
        }
    }

    private void onDoneClicked(View w) {
        trackEvent(DealsPageEvent.DEALS_FILTER_DONE_BUTTON);
        // Done carries the current selection back to the caller.
        setResult(Activity.RESULT_OK, buildResultIntent());
        finish();
    }

    private void resetFilters() {

        trackEvent(DealsPageEvent.DEALS_FILTER_RESET_BUTTON);

        // Resets to the signed-in user (or their team), the current month and only OPEN.
        applyOwner(createDefaultOwner());

        closePeriod = BoardOverrides.ClosePeriod.CLOSING_THIS_MONTH;
        selectClosePeriodRadio();

        // setStatusChecks touches only statuses in the set, so the old boxes are unchecked before
        // the set is cleared, then OPEN is checked.
        setStatusChecks(false);
        selectedStatuses.clear();
        selectedStatuses.add(DealStatus.OPEN);
        setStatusChecks(true);

        teamOrMemberInput.dismissDropDown();

        updateDoneButton();
    }

    private void selectClosePeriodRadio() {
        if (closePeriod != null) {
            // Looks the radio up by the enum name set as its tag in onCreate; nothing happens if
            // no view carries that tag.
            final View radio = sortFilterContainer.findViewWithTag(closePeriod.name());
            if (radio instanceof RadioButton) {
                ((RadioButton) radio).setChecked(true);
            }
        }
    }

    private void bindListeners() {
        // The three check boxes get separate listener instances that all follow the same
        // tag-to-status logic.
        findViewById(R.id.check_box_deals_filter_status_open).setOnClickListener(createStatusClickListener());
        findViewById(R.id.check_box_deals_filter_status_closed_won).setOnClickListener(createStatusClickListener());
        findViewById(R.id.check_box_deals_filter_status_closed_lost).setOnClickListener(createStatusClickListener());
        ((RadioGroup) findViewById(R.id.radio_group_deals_filter_close_period))
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // The listener gets a view id, so the view's tag gives the period name.
                        final View checked = findViewById(checkedId);
                        if (checked != null) {
                            final Object tag = checked.getTag();
                            if (tag instanceof String) {
                                try {
                                    // valueOf throws IllegalArgumentException for a name that
                                    // isn't a ClosePeriod; it is logged and closePeriod keeps its
                                    // old value.
                                    closePeriod = BoardOverrides.ClosePeriod.valueOf((String) tag);
                                } catch (IllegalArgumentException e) {
                                    AppLog.logException(e);
                                }
                            }
                        }
                    }
                });
    }

    private void applyOwner(final DealOwner owner) {

        // The owner field and the text shown are set together, so the input always describes the
        // stored owner.
        this.owner = owner;

        final String ownerStr = TeamOrMemberAdapter.describeOwner(DealsSortAndFilterActivity.this, owner);
        teamOrMemberInput.setText(ownerStr);

        // Clearing focus leaves the field no longer active once an owner has been picked or
        // restored.
        teamOrMemberInput.clearFocus();
        updateDoneButton();
    }

    private View.OnClickListener createStatusClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Object tag = v.getTag();
                // The check box's state after the click decides whether its status is added to or
                // removed from the set.
                if (tag instanceof String && v instanceof CheckBox) {
                    try {
                        final DealStatus status = DealStatus.valueOf((String) tag);
                        if (((CheckBox) v).isChecked()) {
                            selectedStatuses.add(status);
                        } else {
                            selectedStatuses.remove(status);
                        }
                    } catch (IllegalArgumentException e) {
                        AppLog.logException(e);
                    }
                }
                // Runs even when the tag can't be parsed, so Done always reflects the set.
                updateDoneButton();
            }
        };
    }

    private void setStatusChecks(final boolean checked) {
        // Only boxes whose status is in the set are changed; other boxes keep their state.
        for (final DealStatus status : selectedStatuses) {
            final CheckBox statusCheckbox = (CheckBox) sortFilterContainer.findViewWithTag(status.name());
            statusCheckbox.setChecked(checked);
        }
    }

    private void trackEvent(final DealsPageEvent event) {
        // Each tracked event carries the board id and the owner, period and statuses as they stand
        // at that moment.
        AnalyticsManager.getInstance().trackEventWithFourParams(
                event,
                DealsProperty.BOARD_ID, boardId,
                DealsProperty.DEALS_FILTER_TEAM_OR_MEMBER_NAME, owner,
                DealsProperty.CHANGE_CLOSE_PERIOD, closePeriod,
                DealsProperty.DEALS_FILTER_STATUSES, selectedStatuses
                );
    }

    /**
     * Supplies empty start and repeat callbacks, so a subclass only has to handle onAnimationEnd.
     */
    abstract static class EndAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationRepeat(Animation animation) {
            // No implementation.
        }
        @Override
        public void onAnimationStart(Animation animation) {
            // No implementation.
        }
    }
}
