/*
 * Supplies the owner suggestions for the deals filter's autocomplete field. Every known user
 * appears as a member, and each manager also appears a second time as their team. Each item is a
 * DealOwner whose label is computed once with describeOwner. That label is shown in the row, and
 * toString returns it, so it is also what ArrayAdapter's filter matches against typed text.
 */
package io.gong.mobileapp.screens.deals;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import io.gong.mobileapp.AppModel;
import io.gong.mobileapp.R;
import io.gong.mobileapp.model.user.UserDetails;

import java.util.ArrayList;
import java.util.List;

import deals.DealOwner;

public class TeamOrMemberAdapter extends ArrayAdapter<TeamOrMemberAdapter.TeamOrMemberItem> {

    TeamOrMemberAdapter(final Context context) {
        // Passes resource 0 because getView inflates its own row layout rather than relying on
        // ArrayAdapter's default.
        super(context, 0);
        loadItems();
    }

    private void loadItems() {

        final List<UserDetails> users = AppModel.getInstance().getUsers();
        final List<TeamOrMemberItem> items = new ArrayList<>();

        // For example, users A (a manager) and B give three items: A as member, A's team, and B as
        // member.
        for (final UserDetails user : users) {
            items.add(new TeamOrMemberItem(user.getId(), false));
            if (user.isManager()) {
                items.add(new TeamOrMemberItem(user.getId(), true));
            }
        }

        addAll(items);
    }

    /**
     * Returns "Unknown" for a null owner, the resolved user name for a member, and that name put
     * through the team format string for a team.
     */
    static String describeOwner(final Context context, final DealOwner owner) {

        String ownerStr = "Unknown";
        if (owner != null) {
            ownerStr = AppModel.getInstance().resolveUserName(owner.getOwnerId());
            if (owner.isTeam()) {
                ownerStr = context.getString(R.string.app_user_team_format, ownerStr);
            }
        }

        return ownerStr;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {

        final ItemViewHolder holder;
        final View result;
        // A new row gets its holder stored as the view tag, and a recycled row reads the holder
        // back instead of looking up its views again.
        if (convertView == null) {
            result =
                LayoutInflater.from(getContext()).inflate(
                    R.layout.deals_filter_dialog_user_or_team_list_item, parent, false);
            holder = new ItemViewHolder();
            holder.icon = result.findViewById(R.id.image_view_team_and_member);
            holder.text = result.findViewById(R.id.text_view_team_and_member);
            result.setTag(holder);
        } else {
            result = convertView;
            holder = (ItemViewHolder) result.getTag();
        }

        final TeamOrMemberItem item = getItem(position);

        holder.icon.setImageResource(
                item.isTeam() ?
                        R.drawable.deals_filter_drop_down_item_team :
                        R.drawable.deals_filter_drop_down_item_member);

        holder.text.setText(item.getLabel());

        return result;
    }

    @Override
    public long getItemId(int position) {
        // The list position serves as the item id.
        return position;
    }

    static class ItemViewHolder {
        ImageView icon;
        TextView text;
    }

    class TeamOrMemberItem extends DealOwner {

        /**
         * The initializer runs after the DealOwner constructor, so describeOwner already sees the
         * id and team flag; the label is then fixed for the item's lifetime.
         */
        private String label = describeOwner(TeamOrMemberAdapter.this.getContext(), this);

        TeamOrMemberItem(String ownerId, boolean isTeam) {
            super(ownerId, isTeam);
        }

        public String getLabel() {
            return label;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
