/*
 * Adapts a list of CallItem values into call rows for a RecyclerView and supplies date section
 * headers to SectionHeaderDecoration. Each submitted list is diffed against the previous one using
 * the shared diff callback. New rows are inflated and given the context, lifecycle owner and
 * action listener kept from construction. Header text and header id are both derived from the
 * call's start date, so rows whose dates format to the same text share one header.
 */
package app.calls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.ListAdapter;

import io.gong.mobileapp.R;
import io.gong.mobileapp.screens.search.results.SearchResultsAdapter;
import io.gong.mobileapp.views.CallResultViewHolder;

import zalreto.CallItem;

import decoration.SectionHeaderDecoration;

import dates.DateFormatter;

public class CallListAdapter extends ListAdapter<CallItem, CallResultViewHolder> implements SectionHeaderDecoration.SectionHeaderAdapter {

    private final Context context;
    private final LifecycleOwner lifecycleOwner;
    private final CallResultViewHolder.CallActionListener listener;

    public CallListAdapter(
            Context ctx, LifecycleOwner lifecycleOwner,
            CallResultViewHolder.CallActionListener listener
    ) {
        // Reuses the search results diff callback, so call rows are compared the same way in both
        // lists.
        super(SearchResultsAdapter.DIFF_CALLBACK);
        this.context = ctx;
        this.lifecycleOwner = lifecycleOwner;
        this.listener = listener;
    }

    @NonNull
    @Override
    public CallResultViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View callListItemView = inflater.inflate(R.layout.call_rv_item, parent, false);
        return new CallResultViewHolder(context, lifecycleOwner, callListItemView, listener);
    }

    @Override
    public String getHeaderText(int position) {
        CallItem call = getItem(position);
        return DateFormatter.format(context, call.getStartTime().getDate());
    }

    @Override
    public void  onBindViewHolder(@NonNull CallResultViewHolder holder, int position) {
        CallItem item = getItem(position);
        holder.bind(item, position);
    }

    @Override
    public long getHeaderId(int position) {
        // The id is computed from the formatted header text rather than from the raw date, so
        // positions whose text matches get the same id.
        return DateFormatter.toHeaderId(getHeaderText(position));
    }

}
