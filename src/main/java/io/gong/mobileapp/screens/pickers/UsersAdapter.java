/*
 * Shows a list of Event-wrapped UserDetails as rows with initials, full name and a selection mark,
 * where the wrapper's handled flag decides whether the mark shows. When a search query is set,
 * each match of it in the name is bolded. setItems swaps in a new list and redraws every row. Row
 * clicks go to the registered listener with the item and its current adapter position.
 */
package io.gong.mobileapp.screens.pickers;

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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AppUtils;

import holder.Event;

import io.gong.mobileapp.R;
import io.gong.mobileapp.model.user.UserDetails;

import java.util.List;

public class UsersAdapter extends RecyclerView.Adapter<UsersAdapter.UserViewHolder> {

    private List<Event<UserDetails>> items;

    private OnItemClickListener listener;

    /**
     * Starts empty so that no highlighting is applied until setSearchQuery gives non-empty text;
     * it may also be set to null, which onBindViewHolder checks for.
     */
    private String searchQuery = "";

    public UsersAdapter(List<Event<UserDetails>> items) {
        this.items = items;
    }

    // Marks every case-insensitive occurrence of the search query in bold
    private CharSequence highlightMatches(String text) {
        text = text == null ? "" : text;
        final SpannableStringBuilder builder = new SpannableStringBuilder(text);
        // Only reached when onBindViewHolder has found the query non-null and non-empty.
        int i = AppUtils.indexOfIgnoreCase(text, searchQuery, 0);
        while (i >= 0) {
            builder.setSpan(new StyleSpan(Typeface.BOLD), i, i + searchQuery.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Resuming at i + 1 instead of past the whole match also bolds overlapping matches:
            // "aa" in "aaa" marks 0–2 and 1–3.
            i = AppUtils.indexOfIgnoreCase(text, searchQuery, i + 1);
        }
        return builder;
    }

    @Override
    public void onBindViewHolder(@NonNull UserViewHolder holder, int position) {
        final Event<UserDetails> item = items.get(position);
        String name = item.getContent().getFullName();
        // A null or empty query shows the plain name without building spans.
        if(searchQuery != null && searchQuery.length() > 0) {
            UserViewHolder.getNameView(holder).setText(highlightMatches(name));
        } else {
            UserViewHolder.getNameView(holder).setText(name);
        }
        UserViewHolder.getInitialsView(holder).setText(item.getContent().getInitials());
        // The Event's handled flag is the selection state.
        holder.setSelected(item.isHandled());
        // The click listener is set again on every bind so that the captured item matches the data
        // this recycled row now shows.
        UserViewHolder.getParentLayout(holder).setOnClickListener(v -> UsersAdapter.this.onItemClicked(item,
                                                                                                       holder,
                                                                                                       v));

    }

    @NonNull
    @Override
    public UserViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                                  .inflate(R.layout.users_picker_rv_item, parent, false);
        return new UserViewHolder(view);
    }

    public void setItems(List<Event<UserDetails>> items) {
        this.items = items;
        // The whole list is redrawn because a filtered list can differ from the previous one
        // anywhere.
        notifyDataSetChanged();
    }

    private void onItemClicked(Event<UserDetails> item, UserViewHolder holder, View v) {
        // Expects a listener set through setOnItemClickListener before the first click.
        // getAdapterPosition gives the row's position now, not its position at bind time.
        listener.onItemClick(item, holder.getAdapterPosition());
    }

    public void setSearchQuery(String searchQuery) {
        // Does not refresh rows by itself and only takes effect on the next bind, so callers set
        // it before setItems.
        this.searchQuery = searchQuery;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return items == null ? 0 : items.size();
    }

    public static class UserViewHolder extends RecyclerView.ViewHolder {

        private final RelativeLayout parentLayout;
        private final TextView initialsView;
        private final TextView nameView;
        private final ImageView selectedImageView;

        public UserViewHolder(@NonNull View itemView) {
            super(itemView);
            parentLayout = itemView.findViewById(R.id.parent_layout);
            initialsView = itemView.findViewById(R.id.user_initials_view);
            nameView = itemView.findViewById(R.id.user_name_view);
            selectedImageView = itemView.findViewById(R.id.selected_image_view);
        }

        static RelativeLayout getParentLayout(final UserViewHolder holder) {
            return holder.parentLayout;
        }

        static TextView getInitialsView(final UserViewHolder holder) {
            return holder.initialsView;
        }

        static TextView getNameView(final UserViewHolder holder) {
            return holder.nameView;
        }

        public void setSelected(boolean selected) {
            // GONE rather than INVISIBLE, so an unselected row reserves no space for the image.
            final int res = selected ? View.VISIBLE : View.GONE;
            selectedImageView.setVisibility(res);
        }
    }

    public interface OnItemClickListener {

        void onItemClick(Event<UserDetails> item, int pos);
    }

}
