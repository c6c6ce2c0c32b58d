/*
 * Binds CallItem rows into CallResultViewHolder views, using the search results' DIFF_CALLBACK to
 * diff list updates. It also supplies section headers keyed by each call's formatted start date.
 * Header text and header id both come from the same formatted string, so rows with equal text
 * share one header id.
 */
package app.calls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.ListAdapter;

import dates.DateFormatter;
import decoration.SectionHeaderDecoration;

import zalreto.CallItem;

import io.gong.mobileapp.R;
import io.gong.mobileapp.screens.search.results.SearchResultsAdapter;
import io.gong.mobileapp.views.CallResultViewHolder;

public class CallsListAdapter extends ListAdapter<CallItem, CallResultViewHolder> implements SectionHeaderDecoration.SectionHeaderAdapter {
    private final Context context;
    private final CallResultViewHolder.CallActionListener listener;
    private final LifecycleOwner lifecycleOwner;

    /**
     * The context, lifecycle owner and listener are passed on to every view holder this adapter
     * creates.
     */
    public CallsListAdapter( Context context,  LifecycleOwner owner,  CallResultViewHolder.CallActionListener listener) {
        super(SearchResultsAdapter.DIFF_CALLBACK);
        this.context = context;
        this.lifecycleOwner = owner;
        this.listener = listener;
    }
    @Override public CallResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.call_rv_item, parent, false);
        return new CallResultViewHolder(this.context, this.lifecycleOwner, itemView, this.listener);
    }

    @Override
    public void onBindViewHolder(CallResultViewHolder holder, int position) {
        // The adapter position is passed to bind together with the item.
        holder.bind(getItem(position), position);
    }

    // Items with the same section title share a header id
    @Override
    public long getHeaderId(int position) {
        return DateFormatter.toHeaderId(getHeaderText(position));
    }

    @Override
    public String getHeaderText(int position) {
        // The text is the call's start date formatted with this adapter's context. Two calls whose
        // dates format alike get the same text, and getHeaderId then gives them the same id.
        CallItem searchResultItem = getItem(position);
        return DateFormatter.format(this.context, searchResultItem.getStartTime().getDate());
    }



}
