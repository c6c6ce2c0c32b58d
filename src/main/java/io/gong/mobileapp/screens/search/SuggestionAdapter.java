/*
 * Feeds a RecyclerView of search suggestions. submitList drops rows whose category
 * isSupportedCategory rejects, puts CompoundSearchSuggestion.EMPTY between runs of different
 * categories, and always appends two rows that carry the current query: one CALL_TITLE and one
 * TRANSCRIPT. getItemViewType sorts rows into separator and suggestion views. onBindViewHolder
 * fills only suggestion rows, taking the icon from getIconForCategory and the text from
 * buildSuggestionText, with the query bolded where it occurs. List building and binding share the
 * query field, and the click listener is handed to holders as they are created, so both setters
 * must run before the rows they should affect.
 */
package io.gong.mobileapp.screens.search;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;

import app.util.AppLog;
import app.util.AppUtils;

import io.gong.mobileapp.R;
import io.gong.mobileapp.model.search.CompoundSearchSuggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SuggestionAdapter extends ListAdapter<CompoundSearchSuggestion, RecyclerView.ViewHolder> {

    /**
     * Read both when building rows and at bind time, so call setQuery before submitList: the two trailing
     * search rows keep the query that was current when submitList ran.
     */
    private String query = "";
    /**
     * Handed to each SuggestionViewHolder by onCreateViewHolder. Holders already created keep the
     * listener they were given, so a later setClickListener only reaches holders created after it.
     */
    private OnSuggestionClickListener clickListener;

    /**
     * The localized labels are read once from the Context here and reused by
     * buildCallSuggestionText on every bind, so the adapter keeps no Context field.
     */
    private final String searchForLabel;
    private final String listCallsWithLabel;
    private final String inCallLabel;
    private final String transcriptLabel;
    private final String titlesLabel;

    SuggestionAdapter(Context c) {
        super(DIFF_CALLBACK);

        searchForLabel = c.getString(R.string.search_for);
        listCallsWithLabel = c.getString(R.string.list_calls_with);
        inCallLabel = c.getString(R.string.in_call);
        transcriptLabel = c.getString(R.string.transcript);
        titlesLabel = c.getString(R.string.titles);
    }

    /**
     * Because areContentsTheSame returns false, every row that DiffUtil matches is still rebound
     * on each submitList. That redraws the bold highlighting, which depends on the query and not
     * on the item, for the new query.
     */
    private static DiffUtil.ItemCallback<CompoundSearchSuggestion> DIFF_CALLBACK = new DiffUtil.ItemCallback<CompoundSearchSuggestion>() {
        // Always reports a difference
        @Override
        public boolean areContentsTheSame(CompoundSearchSuggestion oldItem, CompoundSearchSuggestion newItem) {
            return false;
        }

        // Compares by ids when both have them, otherwise by name
        @Override
        public boolean areItemsTheSame(CompoundSearchSuggestion oldItem, CompoundSearchSuggestion newItem) {
            // If either side has null ids the names decide, so an item with ids and one without
            // can still match when their names are equal.
            if (oldItem.getIds() == null || newItem.getIds() == null) {
                return oldItem.getName().equals(newItem.getName());
            }
            return Objects.equals(oldItem.getIds(), newItem.getIds());
        }
    };

    public interface OnSuggestionClickListener {
        void onSuggestionClick(CompoundSearchSuggestion suggestion);
    }

    /**
     * Row holder for a suggestion. It caches the three child views and the bound suggestion so
     * that onBindViewHolder and the click handler reach them without repeated lookups.
     */
    static class SuggestionViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout container;
        private ImageView iconView;
        private TextView nameView;

        private CompoundSearchSuggestion suggestion;
        private OnSuggestionClickListener listener;

        /**
         * The listener is captured when the holder is created, so SearchActivity sets it where it
         * creates the adapter, before any rows exist.
         */
        SuggestionViewHolder(View itemView, OnSuggestionClickListener listener) {
            super(itemView);
            this.listener = listener;
            this.container = itemView.findViewById(R.id.relative_layout_suggestion);
            this.iconView = itemView.findViewById(R.id.image_view_suggestion_icon);
            this.nameView = itemView.findViewById(R.id.text_view_suggestion_name);

            // Reads the suggestion field at click time, which onBindViewHolder replaces on each bind, so a
            // recycled row reports its current item.
            this.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onSuggestionClick(suggestion);
                    }
                }
            });
        }
    }

    /**
     * Holder for separator rows. The looked-up view is stored, but onBindViewHolder handles only
     * SuggestionViewHolder, so nothing is bound to it.
     */
    static class SeparatorViewHolder extends RecyclerView.ViewHolder {
        private View separatorView;

        SeparatorViewHolder(View itemView) {
            super(itemView);
            this.separatorView = itemView.findViewById(R.id.view_suggestion_category_separator);
        }
    }

    /**
     * Maps a category to its drawable. Null and any category without an entry return 0, which
     * onBindViewHolder passes straight to setImageResource. COMMENT_HASHTAG has an icon here even
     * though isSupportedCategory keeps it out of submitted lists.
     */
    private int getIconForCategory(CompoundSearchSuggestion.SuggestionCategory category) {
        if (category == null) {
            AppLog.debug("Suggestion category is null");
            return 0;
        }
        switch (category) {
            case CUSTOMER:
                return R.drawable.search_suggestion_list;
            case CALL_TITLE:
                return R.drawable.search_suggestion_call;
            case TRANSCRIPT:
                return R.drawable.search_suggestion_transcript;
            case CALL_OWNER:
                return R.drawable.search_suggestion_call_owner;
            case COMMENT_HASHTAG:
                return R.drawable.search_suggestion_hashtag;
            case ACCOUNT:
                return R.drawable.search_suggestion_account;
            default:
                AppLog.error("Got unsupported suggestion category: " + category);
                break;
        }
        return 0;
    }

    /**
     * Decides which categories survive insertSeparators. CUSTOMER, CALL_TITLE, TRANSCRIPT,
     * CALL_OWNER and ACCOUNT pass. Null and UNSUPPORTED are logged as errors and any other value
     * as a warning, and all of these are dropped.
     */
    private boolean isSupportedCategory(CompoundSearchSuggestion.SuggestionCategory category) {
        boolean supported = true;
        if (category == null || category == CompoundSearchSuggestion.SuggestionCategory.UNSUPPORTED) {
            AppLog.error("Got unsupported suggestion category from server");
            supported = false;
        } else {

            switch (category) {
                case CUSTOMER:
                case CALL_TITLE:
                case TRANSCRIPT:
                case CALL_OWNER:
                case ACCOUNT:
                    break;
                default:
                    AppLog.warn("Client doesn't yet support this suggestion category: " + category);
                    supported = false;
            }
        }
        return supported;
    }

    /**
     * Matching ignores case character by character, so indices stay those of the name. The next
     * search starts one past the last hit, so overlapping hits are all bolded: "aaa" with query
     * "aa" bolds 0-2 and 1-3.
     */
    private CharSequence highlightMatches(CompoundSearchSuggestion suggestion) {
        String suggestionName = (suggestion.getName() != null ? suggestion.getName() : "");
        SpannableStringBuilder builder = new SpannableStringBuilder(suggestionName);
        int start = AppUtils.indexOfIgnoreCase(suggestionName, query, 0);
        // Because of the emptiness check, an empty query leaves the name unstyled: the loop body
        // never runs.
        while (start >= 0 && !query.isEmpty()) {
            builder.setSpan(new StyleSpan(Typeface.BOLD), start, start + query.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            start = AppUtils.indexOfIgnoreCase(suggestionName, query, start + 1);
        }

        return builder;
    }

    /**
     * Bolds only the first match, unlike highlightMatches, then wraps the name in labels.
     * Inserting into the SpannableStringBuilder shifts the existing span, so the bold stays on the
     * name. For example, a CUSTOMER row with name "acme" and query "ac" reads listCallsWithLabel,
     * a space, then "acme" with "ac" bold.
     */
    private CharSequence buildCallSuggestionText(CompoundSearchSuggestion suggestion) {
        String suggestionName = (suggestion.getName() != null ? suggestion.getName() : "");
        SpannableStringBuilder builder = new SpannableStringBuilder(suggestionName);
        int start = AppUtils.indexOfIgnoreCase(suggestionName, query, 0);
        if(start >= 0) {
            builder.setSpan(new StyleSpan(Typeface.BOLD), start, start + query.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // CALL_TITLE and TRANSCRIPT rows read searchForLabel, the name, inCallLabel, then
        // titlesLabel or transcriptLabel, joined by spaces. CUSTOMER rows get only the leading
        // label.
        switch (suggestion.getCategory()) {
            case CALL_TITLE:
            case TRANSCRIPT:
                builder.insert(0, searchForLabel + " ");
                String searchLocation = (suggestion.getCategory() == CompoundSearchSuggestion.SuggestionCategory.CALL_TITLE ? titlesLabel : transcriptLabel);
                builder.insert(builder.length(), " " + inCallLabel + " " + searchLocation);
                break;
            case CUSTOMER:
                builder.insert(0, listCallsWithLabel + " ");
                break;
        }

        return builder;
    }

    /**
     * Only CALL_TITLE, TRANSCRIPT and CUSTOMER get labelled text. Every other category shows just
     * the name, with all matches bolded.
     */
    private CharSequence buildSuggestionText(CompoundSearchSuggestion suggestion) {
        CompoundSearchSuggestion.SuggestionCategory suggestionCategory = suggestion.getCategory();
        CharSequence text;
        switch (suggestionCategory) {
            case CALL_TITLE:
            case TRANSCRIPT:
            case CUSTOMER:
                text = buildCallSuggestionText(suggestion);
                break;
            default:
                text = highlightMatches(suggestion);
                break;
        }

        return text;
    }

    // We support multiple sections by inserting section break suggestions into the data list.
    @Override
    public void submitList(List<CompoundSearchSuggestion> suggestions) {
        // Separators and the two query rows are added before the list reaches ListAdapter, so
        // every position that getItem sees includes them.
        super.submitList(insertSeparators(suggestions));
    }

    /**
     * Returns null for null input, which super.submitList treats as clearing the list. Otherwise
     * [CUSTOMER, CUSTOMER, ACCOUNT] becomes CUSTOMER, CUSTOMER, EMPTY, ACCOUNT, EMPTY, then the
     * CALL_TITLE and TRANSCRIPT query rows. An empty input yields only those two rows.
     */
    private List<CompoundSearchSuggestion> insertSeparators(List<CompoundSearchSuggestion> suggestions) {
        if (suggestions == null) {
            return null;
        }

        List<CompoundSearchSuggestion> amended = new ArrayList<>(suggestions.size());

        // If we have a list of suggestions based on the search query
        if (!suggestions.isEmpty()) {
            // Define the first category
            CompoundSearchSuggestion.SuggestionCategory firstCategory
                    = suggestions.get(0).getCategory();

            // The tracked category changes only on supported rows, so a dropped row between two
            // rows of one category adds no separator. The check on amended keeps a separator from
            // leading the list when the first supported row differs from the first row's category.
            for (int i = 0; i < suggestions.size(); i++) {
                CompoundSearchSuggestion.SuggestionCategory category = suggestions.get(i).getCategory();
                if (isSupportedCategory(category)) {
                    // Add a separator if next category does not match.
                    if (category != firstCategory) {
                        if (!amended.isEmpty()) {
                            amended.add(CompoundSearchSuggestion.EMPTY);
                        }
                        firstCategory = suggestions.get(i).getCategory();
                    }
                    amended.add(suggestions.get(i));
                }
            }

            // Add separator before the call title and transcript searches, unless no suggestion
            // is shown above them
            if (!amended.isEmpty()) {
                amended.add(CompoundSearchSuggestion.EMPTY);
            }
        }

        // Appended in every non-null case, so the submitted list never has fewer than two rows.
        amended.add(new CompoundSearchSuggestion(query, CompoundSearchSuggestion.SuggestionCategory.CALL_TITLE));
        amended.add(new CompoundSearchSuggestion(query, CompoundSearchSuggestion.SuggestionCategory.TRANSCRIPT));

        return amended;
    }

    @Override
    public int getItemViewType(int position) {
        // View type 1 marks rows whose category is SEPARATOR, and 0 marks every other row.
        // onCreateViewHolder uses the same two values to choose a layout.
        int viewType = 0;
        CompoundSearchSuggestion suggestion = getItem(position);
        if (suggestion.getCategory() == CompoundSearchSuggestion.SuggestionCategory.SEPARATOR) {
            viewType = 1;
        }
        return viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layout;
        RecyclerView.ViewHolder remoteQueryVH;

        if (viewType == 1) {
            layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_search_rv_suggestion_separator_item, parent, false);
            remoteQueryVH = new SeparatorViewHolder(layout);
        } else {
            layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_search_suggestion_rv_item, parent, false);
            remoteQueryVH = new SuggestionViewHolder(layout, clickListener);
        }

        return remoteQueryVH;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Separator rows fall through unbound. For suggestion rows the holder's suggestion is
        // replaced first, so the click handler and the shown text refer to the same item.
        CompoundSearchSuggestion suggestion = getItem(position);

        if (holder instanceof SuggestionViewHolder) {
            SuggestionViewHolder suggestionHolder = (SuggestionViewHolder) holder;
            suggestionHolder.suggestion = suggestion;
            suggestionHolder.iconView.setImageResource(getIconForCategory(suggestion.getCategory()));
            CharSequence sequence = buildSuggestionText(suggestion);
            suggestionHolder.nameView.setText(sequence);
        }
    }

    public String getQuery() {
        return query;
    }

    public void setClickListener(OnSuggestionClickListener cl) {
        clickListener = cl;
    }

    /**
     * Only stores the value. Rows already shown keep their text until they are rebound, which the
     * next submitList triggers through DIFF_CALLBACK.
     */
    public void setQuery(String query) {
        this.query = query;
    }
}
