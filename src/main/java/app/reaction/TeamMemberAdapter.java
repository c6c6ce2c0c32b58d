/*
 * List adapter for MentionUser rows that inflates the given item layout and fills two text views
 * with each item's title and subtitle. Rows are recycled through a holder kept in the view tag.
 */
package app.reaction;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import io.gong.mobileapp.R;

public class TeamMemberAdapter extends ArrayAdapter<MentionUser> {


    private final Context context;
    private final int itemLayoutId;

    public TeamMemberAdapter(Context context, int itemLayoutId) {
        super(context, itemLayoutId);

        this.context = context;
        this.itemLayoutId = itemLayoutId;
    }


    @Override
    public long getItemId(int position) {
        // The id is the row position, so an id names a different item once the list is reordered
        // or changed.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        TeamMemberViewHolder holder;

        // A new row is inflated and its holder stored as the tag only when there is no recycled
        // view; recycled rows reuse that holder and skip the lookups.
        if (row == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // With a null root the attach flag has no effect and the inflated view itself is
            // returned.
            row = inflater.inflate(itemLayoutId, null, true);

            holder = new TeamMemberViewHolder();
            holder.titleView = row.findViewById(R.id.text_view_team_and_member);
           holder.subtitleView = row.findViewById(R.id.image_view_team_and_member);

            row.setTag(holder);
        } else {
            holder = (TeamMemberViewHolder) row.getTag();
        }

        MentionUser item = getItem(position);
        holder.titleView.setText(item.getTitle());
       holder.subtitleView.setText(item.getSubtitle());

        return row;
    }

    /**
     * Caches the two views of a row so getView looks them up only once per inflated row.
     */
    static class TeamMemberViewHolder {
        TextView titleView;
       TextView subtitleView;
    }
}
