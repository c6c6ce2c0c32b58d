/*
 * Backs the search screen's query list, showing locally stored recent query strings above the
 * server's saved queries, and keeps those recents in PreferencesCache. Every submitList inserts
 * the recents read from preferences at the front, so callers pass only saved queries. Adding or
 * removing a recent rewrites preferences and resubmits the saved queries already shown. Rows
 * report taps to the listener given to setClickListener, and a row's clear button removes its
 * recent query. Header ids and header texts group the rows into recent, private and public
 * sections for SectionHeaderDecoration.
 */
package io.gong.mobileapp.screens.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics2.AnalyticsManager;
import app.analytics2.SearchScreenEvent;
import app.util.PreferencesCache;

import io.gong.mobileapp.R;
import io.gong.mobileapp.model.search.NamedSearchItem;
import io.gong.mobileapp.model.search.SavedQuery;

import java.util.ArrayList;
import java.util.List;

import decoration.SectionHeaderDecoration;

public class SearchQueryAdapter
    extends ListAdapter<NamedSearchItem, SearchQueryAdapter.QueryViewHolder>
    implements SectionHeaderDecoration.SectionHeaderAdapter
{
    /**
     * Saved queries are matched by server id, recents by NamedSearchItem equality, and a row's
     * contents count as unchanged while its name is the same.
     */
    private static DiffUtil.ItemCallback<NamedSearchItem> diffCallback = new DiffUtil.ItemCallback<NamedSearchItem>()
    {
        @Override
        public boolean areItemsTheSame(@NonNull final NamedSearchItem oldItem, @NonNull final NamedSearchItem newItem)
        {
            // two saved queries are the same iff the IDs are equal
            if (oldItem instanceof SavedQuery && newItem instanceof SavedQuery)
                return ((SavedQuery)oldItem).getId().equals(((SavedQuery)newItem).getId());

            // two strings are the same iff their contents are equal
            if (!(oldItem instanceof SavedQuery) && !(newItem instanceof SavedQuery))
                return oldItem.equals(newItem);

            // A saved query and a recent are never the same item, even when their names match.
            return false;
        }

        @Override
        public boolean areContentsTheSame(@NonNull final NamedSearchItem oldItem, @NonNull final NamedSearchItem newItem)
        {
            return oldItem.getName().equals(newItem.getName());
        }
    };

    // region Interfaces
    public interface OnQueryClickListener
    {
        void onQueryClicked(NamedSearchItem item);
    }
    // endregion

    // region Views
    class QueryViewHolder
        extends RecyclerView.ViewHolder
    {
        /**
         * Captured when the holder is created, so setClickListener must be called before the
         * adapter creates any rows.
         */
        private OnQueryClickListener clickListener;

        private ImageView iconView;
        private TextView nameView;
        private ImageView clearButton;

        /**
         * Set on every bind, so the click handlers act on whatever the row currently shows.
         */
        private NamedSearchItem item;

        QueryViewHolder(final View itemView, final OnQueryClickListener clickListener)
        {
            super(itemView);

            this.clickListener = clickListener;

            iconView = itemView.findViewById(R.id.image_view_saved_query_icon);
            nameView = itemView.findViewById(R.id.text_view_saved_query_name);
            clearButton = itemView.findViewById(R.id.image_view_saved_query_clear);
            clearButton.setOnClickListener(this::onClearClicked);

            final View relativeLayout = itemView.findViewById(R.id.relative_layout_saved_query);
            relativeLayout.setOnClickListener(this::onRowClicked);
        }

        private void onRowClicked(final View view)
        {
            if (clickListener != null)
                clickListener.onQueryClicked(item);
        }

        private void onClearClicked(final View view)
        {
            removeRecentQuery(item);
        }
    }
    // endregion

    // region Controllers
    @Nullable
    private SearchQueryAdapter.OnQueryClickListener clickListener;
    // endregion

    // region Strings
    private final String recentLabel;
    private final String privateFiltersLabel;
    private final String publicFiltersLabel;
    // endregion

    SearchQueryAdapter(Context context)
    {
        super(diffCallback);

        this.recentLabel = context.getString(R.string.recent);
        this.privateFiltersLabel = context.getString(R.string.private_filters);
        this.publicFiltersLabel = context.getString(R.string.public_filters);
    }

    /**
     * Builds the items currently in the cached list for visualization.
     *
     * @return A list containing all recently-used queries
     */
    private List<NamedSearchItem> buildItems()
    {
        // insert the recent queries
        final List<NamedSearchItem> result = new ArrayList<>();

        // A null list from preferences means there are no recents and yields an empty result.
        final List<String> savedList = PreferencesCache.getInstance().getRecentQueryList();
        if (savedList != null)
        {
            for (final String queryStr : savedList)
                result.add(new NamedSearchItem(queryStr));
        }

        return result;
    }

    /**
     * Updates the list of recent queries to either contain or not contain the indicated query.
     *
     * @param item the query to update the list with
     * @param add indicates whether to add or remove the query
     */
    private void updateStoredQueries(final String item, final boolean add)
    {
        // Missing preferences start an empty list, so the first add stores a list with one entry.
        List<String> queries = PreferencesCache.getInstance().getRecentQueryList();
        if (queries == null)
            queries = new ArrayList<String>();

        String oldItem = null;
        // Matching ignores case, so adding "ACME" replaces a stored "acme" instead of adding a
        // second entry.
        for (final String q : queries)
        {
            if (q.equalsIgnoreCase(item))
                oldItem = q;
        }

        if (oldItem != null)
            queries.remove(oldItem);

        if (add)
            queries.add(0, item);

        // Example: adding "f" to five stored entries gives six, and removing index 5 drops the
        // oldest, leaving five.
        if (queries.size() > 5)
            queries.remove(5);

        PreferencesCache.getInstance().setRecentQueryList(queries);
    }

    public void setClickListener(final OnQueryClickListener listener)
    {
        this.clickListener = listener;
    }

    public void addRecentQuery(final String item)
    {
        updateStoredQueries(item, true);
        refreshItems();
    }

    private void removeRecentQuery(final NamedSearchItem item)
    {
        // Removal goes by the row's name, so the case-insensitive match in updateStoredQueries
        // removes the stored entry whatever its case.
        updateStoredQueries(item.getName(), false);
        refreshItems();

        final int index = getCurrentList().indexOf(item);
        AnalyticsManager.getInstance().trackEventAtPosition(SearchScreenEvent.SEARCH_RECENT_REMOVED, index);
    }

    private void refreshItems()
    {
        // The recents are stripped from the current list and only the saved queries are
        // resubmitted, because submitList re-reads the recents from preferences.
        final List<NamedSearchItem> workingList = new ArrayList<>(getCurrentList());

        // remove recents
        final List<NamedSearchItem> toRemove = new ArrayList<>(workingList.size());
        for (final NamedSearchItem i : workingList)
        {
            if (!(i instanceof SavedQuery))
                toRemove.add(i);
        }
        workingList.removeAll(toRemove);

        submitList(workingList);
    }

    @Override
    public void submitList(@Nullable final List<NamedSearchItem> list)
    {
        // The recents are inserted into the given list itself, so the list passed in must be
        // mutable; a null list is passed on unchanged.
        if (list != null)
            list.addAll(0, buildItems());

        super.submitList(list);
    }

    @Override
    public QueryViewHolder onCreateViewHolder(final @NonNull ViewGroup parent, final int viewType)
    {
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_search_saved_query_rv_item, parent, false);
        return new QueryViewHolder(itemView, this.clickListener);
    }

    @Override
    public void onBindViewHolder(final @NonNull QueryViewHolder holder, final int position)
    {
        final NamedSearchItem item = getItem(position);

        holder.item = item;
        // Recent rows get the recent icon and a visible clear button; saved queries cannot be
        // removed here.
        holder.iconView.setImageResource(item instanceof SavedQuery ? R.drawable.search_saved_filter : R.drawable.search_recent);
        holder.nameView.setText(item.getName());
        holder.clearButton.setVisibility(item instanceof SavedQuery ? View.GONE : View.VISIBLE);
    }

    @Override
    public String getHeaderText(final int position)
    {
        final NamedSearchItem item = getItem(position);
        // Must group rows the same way as getHeaderId.
        return item instanceof SavedQuery ? (((SavedQuery)item).isPublic() ? publicFiltersLabel : privateFiltersLabel) : recentLabel;
    }

    @Override
    public long getHeaderId(final int position)
    {
        // classes:
        //   1) recent
        //   2) public
        //   3) private

        final NamedSearchItem item = getItem(position);
        // Id 1 marks recent rows, 2 public and 3 private; the recents come first and the saved
        // queries follow in the order they were submitted.
        if (!(item instanceof SavedQuery))
            return 1;

        return ((SavedQuery)item).isPublic() ? 2 : 3;
    }
}
