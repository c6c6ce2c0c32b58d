/*
 * Shows a RecyclerView list that mixes deal rows with an optional filter header, read as the first
 * item. submitList fills each row's timeline in place, then hands the list to ListAdapter, whose
 * DIFF_CALLBACK matches rows by id and treats any two filter headers as the same item. Each row
 * bind builds an AccountDetails from the DealRow, with sort criteria from a leading header and
 * field descriptors from setSortFields, and passes it to DealCardHelper. The header shows the
 * owner, closing period and status filter. Taps on its help button and on deal cards go to the one
 * OnDealActionListener.
 */
package io.gong.mobileapp.screens.deals;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import deals.BoardOverrides;
import board.DealItem;
import board.DealRow;
import deals.DealStatus;

import io.gong.mobileapp.R;
import io.gong.mobileapp.model.deals.FieldDescriptor;
import io.gong.mobileapp.screens.account.AccountDetails;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import app.util.AppLog;

/**
 * Shows (simultaneously) individual deals, and optionally a filter section above it.
 */
public class DealsAdapter extends ListAdapter<DealItem, RecyclerView.ViewHolder> {

    /**
     * Two rows are the same item when their ids are equal by Objects.equals, so two null ids also
     * match. Any two filter headers count as one item, so a changed filter is diffed as a content
     * change rather than a remove and insert. Items of different types never match, and content
     * equality uses the items' own equals.
     */
    private static DiffUtil.ItemCallback<DealItem> DIFF_CALLBACK = new DiffUtil.ItemCallback<DealItem>() {
        @Override
        public boolean areItemsTheSame(@NonNull DealItem oldItem, @NonNull DealItem newItem) {
            if (oldItem instanceof DealRow && newItem instanceof DealRow) {
                return Objects.equals(((DealRow) oldItem).getId(), ((DealRow) newItem).getId());
            } else if (oldItem instanceof BoardOverrides && newItem instanceof BoardOverrides) {
                return true;
            }
            return false;
        }

        @Override
        public boolean areContentsTheSame(@NonNull DealItem oldItem, @NonNull DealItem newItem) {
            return Objects.equals(oldItem, newItem);
        }
    };

    private final Context context;
    private final OnDealActionListener listener;
    /**
     * Set through setSortFields; while it is null no sort field is found, and the header shows
     * only the status text.
     */
    private List<FieldDescriptor> sortFields;

    DealsAdapter(@NonNull Context context, @Nullable OnDealActionListener  listener) {
        super(DIFF_CALLBACK);
        this.context = context;
        this.listener = listener;
        // Stable ids come from getItemId, which needs numeric row ids.
        setHasStableIds(true);
    }

    private void bindFilterItem(@NonNull FilterViewHolder customHolder, @NonNull BoardOverrides filter) {
        String ownerDescription = TeamOrMemberAdapter.describeOwner(context, filter.getOwner());
        FilterViewHolder.getOwnerView(customHolder).setText(ownerDescription);

        BoardOverrides.ClosePeriod closingPeriod = filter.getClosingPeriod();
        // A missing closing period is shown as "?".
        FilterViewHolder.getClosingPeriodView(customHolder).setText(closingPeriod != null ? closingPeriod.getClosingPeriodString() : "?");

        String statusDescription = describeStatusFilter(filter.getStatuses());
        FieldDescriptor sortField = DealCardHelper.findSortField(sortFields, filter.getSortCriteria());
        // With a matching descriptor the title reads as the status text, then " sorted by ", then
        // the label; without one it is the status text alone.
        String title = sortField != null ? statusDescription +  " sorted by " + sortField.getLabel() : statusDescription;
        FilterViewHolder.getStatusView(customHolder).setText(title);

        FilterViewHolder.getHelpButton(customHolder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is read at tap time, and a null listener ignores the tap.
                OnDealActionListener actionListener = getListener(DealsAdapter.this);
                if (actionListener != null) {
                    actionListener.onFilterHelpClick();
                }
            }
        });
    }

    @NonNull
    private String describeStatusFilter(@NonNull Set<DealStatus> statusFilter) {
        StringBuilder statusDescription = new StringBuilder();
        // Examples: {OPEN, LOST} gives "Open deals, lost", {WON, LOST} gives "Closed won, lost",
        // and {WON} gives "Closed won".
        if (!statusFilter.contains(DealStatus.OPEN)) {
            if (statusFilter.contains(DealStatus.WON) && statusFilter.contains(DealStatus.LOST)) {
                statusDescription.append("Closed won, lost");
            } else {
                statusDescription.append("Closed ").append(statusFilter.contains(DealStatus.WON) ? "won" : "lost");
            }
        } else {
            statusDescription.append("Open deals");
            if (statusFilter.contains(DealStatus.WON)) {
                statusDescription.append(", won");
            }
            if (statusFilter.contains(DealStatus.LOST)) {
                statusDescription.append(", lost");
            }
        }
        return statusDescription.toString();
    }

    /**
     * Rewrites each row's activity timeline in place into the per-day timeline. This runs before the
     * list reaches the differ, so comparisons and binds see the filled timelines.
     */
    private void prepareTimelines(@NonNull List<DealItem> list) {
        // The start time is used only for the timing log below.
        long startTime = System.nanoTime();
        for (DealItem item : list) {
            if (item instanceof DealRow) {
                DealRow dealRow = (DealRow) item;
                dealRow.setActivityTimeline(DealCardHelper.fillTimelineGaps(dealRow.getActivityTimeline()));
            }
        }
        AppLog.logTiming("Prepared " + list.size() + " deals activity timeline data", startTime);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        DealItem item = getItem(position);

        // Headers get view type 2, so the holder here is a FilterViewHolder.
        if (item instanceof BoardOverrides) {
            // filter section
            bindFilterItem((FilterViewHolder) holder, (BoardOverrides) item);
            return;
        }
        // Any item that is not a header is cast as a DealRow; any other DealItem type would throw
        // here.
        DealRow row = (DealRow) item;
        // A new AccountDetails is built on every bind; nothing is cached between binds.
        AccountDetails.AccountDetailsBuilder accountDetailsBuilder = new AccountDetails.AccountDetailsBuilder(row.getAccountName(), row.getAccountId(), row.getId(), row.getName());
        accountDetailsBuilder.withWarnings(row.getWarnings());
        accountDetailsBuilder.withAmount(row.getAmount());
        accountDetailsBuilder.withFieldValues(row.getFieldValues());
        accountDetailsBuilder.withActivityTimeline(row.getActivityTimeline());
        accountDetailsBuilder.withStatus(row.getStatus());
        // Sort criteria come from a header at position 0. Without one, withSortCriteria is not
        // called.
        if (getItem(0) instanceof BoardOverrides) {
            // item list contains filter
            accountDetailsBuilder.withSortCriteria(((BoardOverrides) getItem(0)).getSortCriteria());
        }

        accountDetailsBuilder.withFieldDescriptors(this.sortFields);

        DealCardHelper.bindDealViewHolder(context, (DealCardHelper.DealViewHolder) holder, accountDetailsBuilder.build());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any type other than 2, including the 1 from getItemViewType, creates a deal card. The
        // click listener is attached once here, not on every bind.
        if (viewType != 2) {
            DealCardHelper.DealViewHolder holder = new DealCardHelper.DealViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.deals_rv_item, parent, false));
            holder.setClickListener(listener);
            return holder;
        }
        return new FilterViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.deals_filter_item, parent, false));
    }

    @Override
    public void submitList(@Nullable List<DealItem> list) {
        // A null list is only logged, and super.submitList is not called, so the current list
        // stays on screen.
        if (list != null) {
            prepareTimelines(list);
            super.submitList(list);
        } else {
            AppLog.error("Got null deal list");
        }
    }

    @Override
    public long getItemId(int position) {
        DealItem item = getItem(position);
        if (item instanceof DealRow) {
            // Row ids must parse as a long, or NumberFormatException is thrown. The header returns
            // -1, the same value as RecyclerView.NO_ID.
            return Long.parseLong(((DealRow) item).getId());
        }
        return -1;
    }

    @Override
    public int getItemViewType(int position) {
        DealItem item = getItem(position);
        if (item instanceof BoardOverrides) {
            // 2 marks the filter header and 1 a deal row; onCreateViewHolder checks only for 2.
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * Static accessor for the listener, used by the header's help-button click handler.
     */
    static OnDealActionListener getListener(DealsAdapter adapter) {
        return adapter.listener;
    }

    void setSortFields(List<FieldDescriptor> sortFields) {
        // The list is kept by reference, and the descriptors stay null until this is called.
        this.sortFields = sortFields;
    }


    /**
     * Callbacks to the screen: a tap on a deal card with that deal's details, and a tap on the
     * header's help button.
     */
    public interface OnDealActionListener {
        void onDealClick(View view, AccountDetails accountDetails);

        void onFilterHelpClick();
    }

    static class FilterViewHolder extends RecyclerView.ViewHolder {

        /**
         * These static getters give the adapter the private views that the constructor looks up
         * once.
         */
        static TextView getClosingPeriodView(FilterViewHolder holder) {
            return holder.closingPeriodView;
        }

        static TextView getStatusView(FilterViewHolder holder) {
            return holder.statusView;
        }

        static TextView getOwnerView(FilterViewHolder holder) {
            return holder.ownerView;
        }

        static ImageButton getHelpButton(FilterViewHolder holder) {
            return holder.helpButton;
        }

        private TextView ownerView;
        private TextView closingPeriodView;
        private TextView statusView;
        private ImageButton helpButton;

        FilterViewHolder(View view) {
            super(view);
            ownerView = view.findViewById(R.id.text_view_filter_owner);
            closingPeriodView = view.findViewById(R.id.text_view_filter_closing_period);
            statusView = view.findViewById(R.id.text_view_filter_status);
            helpButton = view.findViewById(R.id.image_button_question_mark);
        }
    }
}
