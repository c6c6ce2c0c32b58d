/*
 * Binds one deal card in the deals list and prepares the data it shows. fillTimelineGaps turns a
 * deal's activity list into one slot per day over the last twenty days, and addTimelineDots later
 * spreads those slots evenly as dots across the card width. bindDealCard fills the card's text
 * views, colors it by status, draws the timeline and adds up to three field columns, with the sort
 * field moved to the front by getSortedFieldValues. DealViewHolder keeps the views and the bound
 * deal so a card tap can report which deal was clicked. hasSameTopFields applies the same limit of
 * three visible fields that the card uses.
 */
package io.gong.mobileapp.screens.deals;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import deals.DealStatus;
import board.Resettable;

import androidx.core.content.res.ResourcesCompat;

import io.gong.mobileapp.R;
import io.gong.mobileapp.model.deals.FieldDescriptor;
import io.gong.mobileapp.model.deals.FieldValue;
import io.gong.mobileapp.model.deals.SortCriteria;
import io.gong.mobileapp.screens.account.AccountDetails;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import datetime.ActivityStartDate;

import app.util.AppUtils;

import widget.TimelineDotView;

/**
 * Holds no state: every method is static, and the holder is a static nested class.
 */
public class DealCardHelper {

    /**
     * Rebuilds the timeline row from scratch with one dot per list entry. Dots are placed only by
     * their left margin inside the RelativeLayout.
     */
    private static void addTimelineDots(@NonNull Context context, @NonNull RelativeLayout layout,
                                        @NonNull List<Resettable> participants) {
        // The usable width is the screen width less 16dp on each side, read from the screen rather
        // than from the layout, so it is available before the layout is measured.
        int availableWidth = AppUtils.getScreenWidth(context) - AppUtils.dpToPx(16) * 2;

        // Clearing first means a recycled card keeps no dots from the deal it showed before.
        layout.removeAllViews();
        for (int i = 0; i < participants.size(); i++) {
            Resettable participant = participants.get(i);
            int inbound = participant.getInbound();
            int outbound = participant.getOutbound();

            TimelineDotView dotView = new TimelineDotView(context);
            dotView.setCounts(inbound, outbound);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            // The step is availableWidth / (n + 0.7) in floating point, and the cast truncates
            // each margin. Example: with 1000px and 20 entries the step is about 48.3, so dot 19
            // starts at 917px, leaving about 83px to the right edge.
            params.leftMargin = (int) (i * (availableWidth / (participants.size() + 0.7)));
            dotView.setLayoutParams(params);
            layout.addView(dotView);
        }
    }

    @NonNull
    public static List<Resettable> fillTimelineGaps(@Nullable List<Resettable> participants) {
        // Produces one entry per calendar day from 19 days ago through today, with
        // Resettable.EMPTY on days that have no activity. Input is expected in ascending date
        // order: an entry dated before the current cursor is dropped, including a second entry on
        // a day already filled. When nothing usable remains, the result is a single new Resettable
        // instead of an empty list.
        List<Resettable> filledParticipants = new ArrayList<>();

        if (participants == null) {
            // no participants
            filledParticipants.add(new Resettable());
            return filledParticipants;
        }

        // The cursor starts 19 days back, so the window including today spans 20 days. Only the
        // calendar day matters, because isBeforeDay ignores the time of day.
        Calendar currentDay = Calendar.getInstance();
        currentDay.add(Calendar.DAY_OF_MONTH, -19);

        for (Resettable participant : participants) {
            Calendar nextDay = Calendar.getInstance();
            ActivityStartDate startDateObj = participant.getStartDate();
            // An entry without a start date can't be placed on a day and is skipped.
            if (startDateObj == null) {
                continue;
            }
            nextDay.setTime(startDateObj.getDate());
            // Skips anything before the cursor: entries older than the window, entries out of
            // order, and entries that share a day already taken.
            if (isBeforeDay(nextDay, currentDay)) {
                continue;
            }

            // Pads with one EMPTY slot for each day between the cursor and this entry's day.
            // Example: a cursor at day -19 and an entry on day -17 add two slots, for days -19 and
            // -18, before the entry.
            while (isBeforeDay(currentDay, nextDay)) {
                filledParticipants.add(Resettable.EMPTY);
                currentDay.add(Calendar.DAY_OF_MONTH, 1);
            }
            filledParticipants.add(participant);
            // The cursor moves to the day after the entry, so a later entry on that same day fails
            // the check above.
            nextDay.add(Calendar.DAY_OF_MONTH, 1);
            currentDay = nextDay;
        }

        // When the list is not empty, its last element is a real participant, because every loop
        // pass that adds anything ends by adding one. Its start date is therefore non-null.
        if (!filledParticipants.isEmpty()) {
            Calendar lastParticipantDay = Calendar.getInstance();
            lastParticipantDay.setTime(filledParticipants.get(filledParticipants.size() - 1).getStartDate().getDate());
            Calendar today = Calendar.getInstance();
            // Adds one trailing EMPTY slot for each day after the last entry, up to and including
            // today. Example: a single entry on day -17 gets 17 trailing slots, for 2 + 1 + 17 =
            // 20 entries in all.
            while (isBeforeDay(lastParticipantDay, today)) {
                filledParticipants.add(Resettable.EMPTY);
                lastParticipantDay.add(Calendar.DAY_OF_MONTH, 1);
            }
        } else {
            // Reached when no entry had a usable date inside the window.
            filledParticipants.add(new Resettable());
        }
        return filledParticipants;
    }

    /**
     * Compares calendar days only, first by year and then by day of year. So 31 December of one
     * year comes before 1 January of the next, and two times on the same day are not before each
     * other.
     */
    private static boolean isBeforeDay(@NonNull Calendar firstDay, @NonNull Calendar laterDay) {
        return firstDay.get(Calendar.YEAR) < laterDay.get(Calendar.YEAR) ||
                (firstDay.get(Calendar.YEAR) == laterDay.get(Calendar.YEAR) &&
                        firstDay.get(Calendar.DAY_OF_YEAR) < laterDay.get(Calendar.DAY_OF_YEAR));
    }

    static void bindDealCard(@NonNull Context context, @NonNull CardView cardView, @NonNull TextView accountNameView,
                             @NonNull TextView nameView, @NonNull TextView valueView, @NonNull TextView warningsView,
                             @NonNull LinearLayout columnsLayout, @NonNull RelativeLayout timelineLayout, @NonNull AccountDetails deal) {
        // A null status leaves the card's current background color unchanged.
        DealStatus crmStatus = deal.getStatus();
        if (crmStatus != null) {
            cardView.setCardBackgroundColor(getStatusCardColor(context, crmStatus));
        }
        accountNameView.setText(deal.getName());
        nameView.setText(deal.getDealName());
        if (!deal.getWarnings().isEmpty()) {
            warningsView.setText(String.valueOf(deal.getWarnings().size()));
            warningsView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the badge's space, so the other views in the card
            // don't move.
            warningsView.setVisibility(View.INVISIBLE);
        }
        addTimelineDots(context, timelineLayout, deal.getActivityTimeline());
        valueView.setText(deal.getFormattedAmount());

        // The columns are rebuilt on every bind, like the timeline.
        columnsLayout.removeAllViews();
        List<FieldValue> activities = getSortedFieldValues(deal);
        int shownFields = 0;
        // Walks the sorted values until three visible ones are shown or the list ends. Hidden
        // values don't count toward the three.
        for (int i = 0; shownFields < 3 && i < activities.size(); i++) {
            FieldValue value = activities.get(i);
            if (value.isHidden()) {
                continue;
            }
            // Each column is inflated without attaching it to the parent, so addView below can
            // give it equal-weight params.
            View column = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.deal_rv_item_title_and_value, columnsLayout, false);
            ((TextView) column.findViewById(R.id.text_view_deal_item_field_title)).setText(value.getTitle());
            TextView valueTextView = column.findViewById(R.id.text_view_deal_item_field_value);
            // append adds the value after any text the inflated layout already holds.
            valueTextView.append(value.displayValue());

            applyStageFlag(deal, value, valueTextView);

            // A width of 0 with weight 1 splits the row equally among the columns shown, at most
            // three.
            columnsLayout.addView(column, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            shownFields++;
        }
    }

    public static void bindDealViewHolder(@NonNull Context context, @NonNull DealViewHolder holder, @NonNull AccountDetails account) {
        // The deal is stored before binding, so onClick reports the deal currently on screen.
        holder.deal = account;
        bindDealCard(context, holder.cardView, holder.accountNameView, holder.nameView, holder.valueView, holder.warningsView,
                holder.columnsLayout, holder.timelineLayout, account);
    }

    @Nullable
    static FieldDescriptor findSortField(@Nullable List<FieldDescriptor> stageHistory, @NonNull SortCriteria sortFields) {
        // Returns the first descriptor whose field equals the criteria's field. It returns null
        // when the list is null or has no match. DealsAdapter also uses it to build the filter
        // header title.
        if (stageHistory != null) {
            for (FieldDescriptor field : stageHistory) {
                if (field.getField().equals(sortFields.getField())) {
                    return field;
                }
            }
        }
        return null;
    }

    private static void applyStageFlag(@NonNull AccountDetails account, @NonNull FieldValue value, @NonNull TextView valueTextView) {
        // Only a field titled "Stage", compared case-insensitively, gets a flag: red for LOST,
        // green for WON and none for any other status. The flag goes on the left of the text.
        if (value.getTitle().equalsIgnoreCase("Stage")) {
            DealStatus crm = account.getStatus();
            if (crm == DealStatus.LOST || crm == DealStatus.WON) {
                valueTextView.setCompoundDrawablesWithIntrinsicBounds(crm == DealStatus.LOST ? R.drawable.deals_red_flag : R.drawable.deals_green_flag, 0, 0, 0);
            }
        }
    }

    private static int getStatusCardColor(@NonNull Context context, @NonNull DealStatus status) {
        int colorResId;
        // WON and LOST map to tinted backgrounds; OPEN and any other status fall through to white.
        switch (status) {
            case WON:
                colorResId = R.color.gong_green_10;
                break;
            case LOST:
                colorResId = R.color.gong_pink_10;
                break;
            case OPEN:
            default:
                colorResId = R.color.white;
                break;
        }
        return ResourcesCompat.getColor(context.getResources(), colorResId, null);
    }

    /**
     * Returns a sorted copy, leaving the original field values as is.
     * @param deal Deal to apply the sorting.
     * @return Sorted list
     */
    @NonNull
    private static List<FieldValue> getSortedFieldValues(@NonNull AccountDetails deal) {
        // copy for safe mutation
        ArrayList<FieldValue> activities = new ArrayList<>(deal.getFieldValues());

        // sorting. assumes that fields match
        FieldDescriptor sortByField = findSortField(deal.getFieldDescriptors(), deal.getSortCriteria());
        // Puts the sort field first by swapping two values, not by reordering the list. Example: a
        // sort descriptor at index 4 moves value 4 to the front and the former first value to
        // index 4, where it may fall outside the three columns shown. A hidden sort field leaves
        // the order unchanged.
        if (sortByField != null && !sortByField.isHidden()) {
            Collections.swap(activities, 0, deal.getFieldDescriptors().indexOf(sortByField));
        }
        return activities;
    }

    /**
     * Holds the views of one deal card, looked up once in the constructor, plus the deal bound
     * last. The fields are package-visible so bindDealViewHolder can pass them to bindDealCard.
     */
    public static class DealViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        CardView cardView;
        TextView accountNameView;
        TextView nameView;
        TextView valueView;
        TextView warningsView;
        RelativeLayout timelineLayout;
        LinearLayout columnsLayout;

        AccountDetails deal;

        private DealsAdapter.OnDealActionListener clickListener;

        public DealViewHolder(View v) {
            super(v);
            cardView = v.findViewById(R.id.card_view_deal);
            accountNameView = v.findViewById(R.id.text_view_account_name);
            valueView = v.findViewById(R.id.text_view_deal_value);
            nameView = v.findViewById(R.id.text_view_deal_name);
            warningsView = v.findViewById(R.id.text_view_deal_warnings);
            timelineLayout = v.findViewById(R.id.layout_timeline_activity);
            columnsLayout = v.findViewById(R.id.linear_layout_columns);
        }

        void setClickListener(@Nullable DealsAdapter.OnDealActionListener clickListener) {
            // A null listener leaves the card without a click handler; a non-null one makes this
            // holder the handler.
            if (clickListener != null) {
                cardView.setOnClickListener(this);
                this.clickListener = clickListener;
            }
        }

        @Override
        public void onClick(View v) {
            // Reports the deal stored by the latest bindDealViewHolder call.
            if (clickListener != null) {
                clickListener.onDealClick(v, deal);
            }
        }

        public void setBottomMargin(int bottomMargin) {
            // The card's parent must supply MarginLayoutParams, or this cast throws. The margin is
            // written into the existing params object.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) cardView.getLayoutParams();
            params.bottomMargin = bottomMargin;
        }
    }

    /**
     * Compares the first three visible field values of two lists.
     * @param topFields1 deals to compare
     * @param topFields2 deals to compare
     * @return true if the activities will display the same
     */
    public static boolean hasSameTopFields(@NonNull List<FieldValue> topFields1, @NonNull List<FieldValue> topFields2) {
        // Collects up to three visible values from each list in the given order, using the same
        // hidden-skip and limit as the card columns. It then compares them with List.equals, which
        // relies on FieldValue.equals. Example: [A, hidden B, C, D] and [A, C, D, E] both reduce
        // to [A, C, D] and match.
        List<FieldValue> topFields1Copy = new ArrayList<>(3);
        List<FieldValue> topFields2Copy = new ArrayList<>(3);
        for (int i = 0; i < topFields1.size() && topFields1Copy.size() < 3; i++) {
            if (!topFields1.get(i).isHidden()) {
                topFields1Copy.add(topFields1.get(i));
            }
        }
        for (int i = 0; i < topFields2.size() && topFields2Copy.size() < 3; i++) {
            if (!topFields2.get(i).isHidden()) {
                topFields2Copy.add(topFields2.get(i));
            }
        }
        return topFields1Copy.equals(topFields2Copy);
    }
}
