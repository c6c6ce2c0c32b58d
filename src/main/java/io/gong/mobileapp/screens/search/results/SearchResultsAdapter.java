/*
 * Shows paged call search results in a RecyclerView, mixing a summary row (any item whose total
 * hit count is not -1, view type 0) with call rows (view type 1). getItemViewType picks the kind,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder sends summary rows to
 * bindTotalHits and call rows to the call holder plus, when expanded, bindCallItem. The click
 * listener and highlight flag are read only when a call holder is created, while the search scope
 * is read each time the summary row is bound, so setters should run before rows appear.
 * getHeaderId and getHeaderText let the section header decoration group call rows under their
 * formatted start date.
 */
package io.gong.mobileapp.screens.search.results;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import zalreto.CallItem;
import zalreto.Speaker;

import decoration.SectionHeaderDecoration;

import dates.DateFormatter;

import app.callsearch.SearchHighlighter;

import androidx.paging.PagingDataAdapter;

import io.gong.mobileapp.R;
import io.gong.mobileapp.model.search.CompoundSearchSuggestion;
import io.gong.mobileapp.model.search.TranscriptHit;
import io.gong.mobileapp.views.CallResultViewHolder;

import java.util.Locale;

import app.util.AppUtils;

public class SearchResultsAdapter extends PagingDataAdapter<CallItem, RecyclerView.ViewHolder>
        implements SectionHeaderDecoration.SectionHeaderAdapter {
    /**
     * Holder for the summary row; it looks up the hit count TextView once so each bind only sets
     * text.
     */
    static class TotalHitsViewHolder extends RecyclerView.ViewHolder {
        TextView totalHitsText;

        TotalHitsViewHolder(@NonNull View itemView) {
            super(itemView);
            totalHitsText = itemView.findViewById(R.id.text_view_call_total_hits);
        }
    }

    /**
     * Paging uses this to diff pages: rows with the same id are treated as one item, and equals
     * decides whether that item must be rebound.
     */
    public static DiffUtil.ItemCallback<CallItem> DIFF_CALLBACK = new DiffUtil.ItemCallback<CallItem>() {

        @Override
        public boolean areItemsTheSame(@NonNull CallItem oldItem, @NonNull CallItem newItem) {
            return oldItem.getId() == newItem.getId();
        }

        @Override
        public boolean areContentsTheSame(@NonNull CallItem oldItem, @NonNull CallItem newItem) {
            return oldItem.equals(newItem);
        }
    };

    private final Context context;
    private final LifecycleOwner lifecycleOwner;

    private CallResultViewHolder.CallActionListener clickListener;
    private CompoundSearchSuggestion searchScope;
    private boolean highlightMatches;

    /**
     * Three tinted ovals are built once here and reused by every avatar; pickBackground chooses
     * among them by speaker affiliation.
     */
    private final Drawable companyBackground;
    private final Drawable nonCompanyBackground;
    private final Drawable defaultBackground;

    SearchResultsAdapter(Context context, LifecycleOwner lifecycleOwner) {
        super(DIFF_CALLBACK);

        this.context = context;
        this.lifecycleOwner = lifecycleOwner;

        this.companyBackground = AppUtils.getTintedDrawable(context,
                R.drawable.oval_background, R.color.gong_purple_10);
        this.nonCompanyBackground = AppUtils.getTintedDrawable(context,
                R.drawable.oval_background, R.color.gong_pink_20);
        this.defaultBackground = AppUtils.getTintedDrawable(context,
                R.drawable.oval_background, R.color.gong_gray_20);
    }

    /**
     * getItem returns null for a paging placeholder that is not loaded yet; the row then keeps
     * whatever text it had.
     */
    private void bindTotalHits(TotalHitsViewHolder holder, int position) {
        CallItem item = getItem(position);
        if (item == null) {
            return;
        }

        holder.totalHitsText.setText(buildTotalHitsText(item.getTotalHits(), item.getQuery()));
    }

    /**
     * Requires holder.call to be set by bind() and to hold at least one transcript hit, because
     * only the first hit is shown.
     */
    @SuppressLint("SetTextI18n")
    private void bindCallItem(CallResultViewHolder holder) {
        // Show 1st Hit
        TranscriptHit firstHit = holder.call.getTranscriptHits().get(0);

        // Get Speaker of the 1st Hit
        Speaker speaker = firstHit.getSpeaker();

        // Set Speaker Initials
        holder.speakerAvatar.setText(speaker.getInitials());
        // Set Initials Color
        holder.speakerAvatar.setTextColor(pickTextColor(speaker));

        // Set Speaker Avatar BG
        holder.speakerAvatar.setBackground(pickBackground(speaker));

        // Set Name
        holder.speakerName.setText(speaker.getName());

        // Position Speaker Name under the header view if visible, otherwise under the call icon
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.speakerName.getLayoutParams();

        // Holders are recycled, so the anchor is worked out again on every bind from the account
        // info view's current visibility.
        layoutParams.addRule(RelativeLayout.BELOW,
                (holder.accountInfoView.getVisibility() == View.VISIBLE)
                        ? holder.accountInfoView.getId()
                        : holder.callIcon.getId());

        // Set Hit Text & Hit Timestamp
        CharSequence snippet = SearchHighlighter.highlight(context, firstHit.getSnippet());
        CharSequence timestamp = formatDuration(firstHit.getStartTimeSec());

        // The row reads as the bold elapsed time, then " - ", then the highlighted snippet.
        holder.snippetView.setText(TextUtils.concat(timestamp, snippet));

        // Set +N
        if (holder.call.getTranscriptHits().size() > 1) {
            // The first hit is already shown, so a call with 4 hits displays "+3".
            holder.showAllIcon.setText("+" + (holder.call.getTranscriptHits().size() - 1));
            holder.showAllIcon.setVisibility(View.VISIBLE);
            holder.showAllView.setVisibility(View.VISIBLE);
        } else {
            // Both views are hidden here so a recycled holder that once showed a multi-hit call
            // does not keep a stale "+N".
            holder.showAllIcon.setVisibility(View.GONE);
            holder.showAllView.setVisibility(View.GONE);
        }
    }

    private CharSequence formatDuration(Float timestampSeconds) {
        // Seconds become whole milliseconds, e.g. 65.5f gives 65500; the int cast drops any
        // fraction of a millisecond.
        int timestampMillis = (int)(timestampSeconds * 1000.0f);
        String formatted = AppUtils.formatElapsedTime(timestampMillis);

        SpannableString spanTimestamp = new SpannableString(formatted + " - ");
        // Only the formatted time is bold; the " - " separator keeps normal weight.
        spanTimestamp.setSpan(new StyleSpan(Typeface.BOLD), 0, formatted.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        return spanTimestamp;
    }

    /**
     * COMPANY and NON_COMPANY speakers get their own oval; every other affiliation gets the gray
     * default.
     */
    private Drawable pickBackground(Speaker speaker) {
        switch (speaker.getAffiliation()) {
            case COMPANY: return companyBackground;
            case NON_COMPANY: return nonCompanyBackground;
            default: return defaultBackground;
        }
    }

    /**
     * Mirrors pickBackground so initials color matches the avatar background for each affiliation.
     */
    private int pickTextColor(Speaker speaker) {
        int colorRes;

        switch (speaker.getAffiliation()) {
            case COMPANY:
                colorRes = R.color.colorPrimary;
                break;
            case NON_COMPANY:
                colorRes = R.color.gong_pink_80;
                break;
            default:
                colorRes = R.color.gray;
        }

        return ResourcesCompat.getColor(context.getResources(), colorRes, null);
    }

    /**
     * The scope name replaces the query whenever a scope is set, and a null query becomes "" so
     * the bold search below never sees null.
     */
    private CharSequence buildTotalHitsText(int totalHits, String query) {
        if (this.searchScope != null) {
            query = this.searchScope.getName();
        } else if (query == null) {
            query = "";
        }

        // The plural form of the "calls" caption is chosen by totalHits, e.g. one form for 1 and
        // another for 12.
        String caption = context.getResources().getQuantityString(R.plurals.calls, totalHits);
        String fullTitle;

        if (this.searchScope != null) {
            switch (this.searchScope.getCategory()) {
                case CUSTOMER:
                    fullTitle = context.getString(R.string.search_total_hits_with_account, totalHits, caption, query);
                    break;

                case CALL_OWNER:
                    fullTitle = context.getString(R.string.search_total_hits_with_host, totalHits, caption, query);
                    break;

                case CALL_TITLE:
                    fullTitle = context.getString(R.string.search_total_hits_in_call_title, totalHits, caption, query);
                    break;

                case TRANSCRIPT:
                    fullTitle = context.getString(R.string.search_total_hits_in_call_transcript, totalHits, caption, query);
                    break;

                default:
                    // Categories not listed above use a format that takes no query, so the bold
                    // step later may find no match.
                    fullTitle = context.getString(R.string.search_total_hits_default, totalHits, caption);
            }
        } else {
            // Without a scope the saved-query format is used, with the query as its first
            // argument.
            fullTitle = context.getString(R.string.search_total_hits_saved_query, query, totalHits, caption);
        }

        // Bold Search Scope
        SpannableStringBuilder spannable = new SpannableStringBuilder(fullTitle);

        // Both strings are upper-cased so the match ignores case: query "acme" in a title
        // containing "Acme" finds "ACME" and bolds "Acme". An empty query matches at 0 with an
        // empty span, so nothing turns bold.
        int indexName = fullTitle.toUpperCase(Locale.US).indexOf(query.toUpperCase(Locale.US));

        if (indexName >= 0) {
            spannable.setSpan(new StyleSpan(Typeface.BOLD),
                    indexName, indexName+query.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spannable;
    }

    /**
     * A row gets a date header only when its item is loaded and carries a start time.
     */
    private boolean hasHeader(int position) {
        CallItem item = getItem(position);

        return (item != null) && (item.getStartTime() != null);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // Rows are routed by holder class, which matches the view type chosen in getItemViewType.
        if (holder instanceof TotalHitsViewHolder) {
            bindTotalHits((TotalHitsViewHolder) holder, position);
            return;
        }

        CallResultViewHolder callViewHolder = (CallResultViewHolder) holder;

        // bind() runs first because it sets the account info visibility that bindCallItem
        // reads; rows show the transcript hit only when the holder was created expanded.
        callViewHolder.bind(getItem(position), position);

        if (callViewHolder.isExpanded()) {
            bindCallItem(callViewHolder);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Checking Total Hits Customized Row
        if (viewType == 0) {
            View layoutView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.activity_search_results_call_rv_total_hits, parent, false);

            return new TotalHitsViewHolder(layoutView);
        }

        View layoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.call_rv_item, parent, false);

        // The listener and highlight flag are captured here, so later setter calls affect only
        // holders created afterwards.
        CallResultViewHolder viewHolder = new CallResultViewHolder(context, lifecycleOwner, layoutView, clickListener);
        viewHolder.setExpanded(this.highlightMatches);

        return viewHolder;
    }

    /**
     * Returns the formatted start date for rows with a header, otherwise the literal "No Header".
     */
    @Override
    public String getHeaderText(int position) {
        CallItem item = getItem(position);

        if (hasHeader(position)) {
            return DateFormatter.format(context, item.getStartTime().getDate());
        }

        return "No Header";
    }

    /**
     * Placeholders and the summary row return -1 so they are not grouped under a date.
     */
    @Override
    public long getHeaderId(int position) {
        CallItem item = getItem(position);

        if (item == null) {
            return -1;
        }

        if (item.getTotalHits() != -1) {
            return -1;
        }

        // Rows on the same formatted date hash to the same id and share one header. The mask
        // clears the top four bits, so the id is never negative and can't equal -1.
        return DateFormatter.format(context, item.getStartTime().getDate()).hashCode() & 0x0FFFFFFF;
    }

    @Override
    public int getItemViewType(int position) {
        CallItem item = getItem(position);

        // Null placeholders fall through to type 1 and are created as call rows.
        if ((item != null) && (item.getTotalHits() != -1)) {
            // Total Hits
            return 0;
        } else {
            // Call Item Result
            return 1;
        }
    }

    public void setClickListener(CallResultViewHolder.CallActionListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Only stores the scope; the summary text changes the next time that row is bound.
     */
    public void setSearchScope(CompoundSearchSuggestion searchScope) {
        this.searchScope = searchScope;
    }

    public void setHighlightMatches(boolean highlightMatches) {
        this.highlightMatches = highlightMatches;
    }
}
