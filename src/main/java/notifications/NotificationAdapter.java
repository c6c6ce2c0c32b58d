/*
 * Adapts a list of CallWithActivities to RecyclerView rows, and each row shows only the first
 * activity of its call: the initials of the first name, a clock time, a pluralized description,
 * the call title and a download progress view bound to the call id. ListAdapter diffs submitted
 * lists through DIFF_CALLBACK. The header methods let SectionHeaderDecoration group rows by the
 * formatted date of that first activity. Clicks on a row or on its progress view go through the
 * holder to the ActionListener given at construction, together with the item and the position it
 * was bound at.
 */
package notifications;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import io.gong.mobileapp.R;
import io.gong.mobileapp.views.CallDownloadProgressView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import zalreto.CallItem;
import zalreto.Speaker;

import activities.ActivityEvent;
import activities.CallWithActivities;

import decoration.SectionHeaderDecoration;

import dates.DateFormatter;

/**
 * Shows each CallWithActivities by its first activity and groups the rows under date headers through the
 * SectionHeaderAdapter methods.
 */
public class NotificationAdapter extends ListAdapter<CallWithActivities, NotificationAdapter.NotificationViewHolder> implements SectionHeaderDecoration.SectionHeaderAdapter {
    /**
     * Formats only hour, minute and AM/PM, so 14:05 becomes "2:05 PM"; the date itself is left to
     * the section headers.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("h:mm a", Locale.US);

    /**
     * Rows match when their first activities have equal times, so an item whose first activity
     * time changes is diffed as a removal plus an insertion; for matched rows, full equals decides
     * whether to rebind.
     */
    private static DiffUtil.ItemCallback<CallWithActivities> DIFF_CALLBACK = new DiffUtil.ItemCallback<CallWithActivities>() {
        @Override
        public boolean areContentsTheSame(final CallWithActivities oldItem, final CallWithActivities newItem) {
            return oldItem.equals(newItem);
        }

        @Override
        public boolean areItemsTheSame(final CallWithActivities oldItem, final CallWithActivities newItem) {
            // Both lists must hold at least one activity, because get(0) is called on each.
            return oldItem.getActivities().get(0).getTime().equals(newItem.getActivities().get(0).getTime());
        }
    };

    private Context context;
    /**
     * Handed to each progress view's bindCall together with the call id.
     */
    private LifecycleOwner lifecycleOwner;
    private ActionListener listener;

    public NotificationAdapter(Context context, LifecycleOwner lifecycleOwner, ActionListener actionListener) {
        // The one static callback instance is shared by every adapter.
        super(DIFF_CALLBACK);
        this.context = context;
        this.lifecycleOwner = lifecycleOwner;
        this.listener = actionListener;
    }

    @Override
    public void onBindViewHolder(NotificationAdapter.NotificationViewHolder viewHolder, int position) {
        CallWithActivities activityWithCall = getItem(position);
        // The holder keeps this position for click reports, and it changes only when the holder is
        // bound again.
        viewHolder.bind(activityWithCall, position);
    }

    @Override
    public NotificationAdapter.NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the view itself, while passing the
        // parent still applies its layout params.
        View itemView = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.fragment_notification_screen_rv_item, parent, false);
        return new NotificationAdapter.NotificationViewHolder(itemView, listener);
    }

    @Override
    public String getHeaderText(int pos) {
        CallWithActivities activityWithCall = this.getItem(pos);
        ActivityEvent activity = activityWithCall.getActivities().get(0);
        // The header date comes from the first activity, matching the time shown in the row.
        return DateFormatter.format(context, activity.getTime().getDate());
    }

    @Override
    public long getHeaderId(int pos) {
        // Derived from the header text, so rows with the same text get the same id and sit
        // under one header.
        return DateFormatter.toHeaderId(getHeaderText(pos));
    }

    /**
     * A non-static inner class, so bind can read the adapter's context and lifecycleOwner.
     */
    class NotificationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        RelativeLayout rootLayout;
        TextView avatarView;
        TextView dateView;
        TextView descriptionView;
        TextView titleView;
        CallDownloadProgressView progressView;

        int position;

        private ActionListener actionListener;

        private CallWithActivities boundItem;

        NotificationViewHolder(View itemView, ActionListener actionListener) {
            super(itemView);
            this.actionListener = actionListener;
            rootLayout = itemView.findViewById(R.id.activity_rv_item_relative_layout);
            rootLayout.setOnClickListener(this);
            avatarView = itemView.findViewById(R.id.text_view_event_originator_avatar);
            dateView = itemView.findViewById(R.id.text_view_activity_date);
            descriptionView = itemView.findViewById(R.id.text_view_activity_description);
            titleView = itemView.findViewById(R.id.text_view_notification_call_title);
            progressView = itemView.findViewById(R.id.call_notification_progress_view);
            // The row and the progress view share this holder as their listener, and onClick tells
            // them apart by reference.
            progressView.setOnClickListener(this);
        }

        public void bind(CallWithActivities activityWithCall, int position) {
            boundItem = activityWithCall;
            this.position = position;
            ActivityEvent activity = activityWithCall.getActivities().get(0);
            List<String> names = activity.getNames();
            String initials = Speaker.initials(names.get(0));
            avatarView.setText(initials);
            String time = DATE_FORMAT.format(activity.getTime().getDate());
            dateView.setText(time);
            // This is the full name count, not the count of others: it picks the plural form, and
            // others - 1 fills the format, so three names choose the quantity for 3 and show 2
            // people besides names.get(0).
            int others = names.size();
            String text = ActivityEvent.ActivityType.getDescription(context, activity.getType());
            String desc = context.getResources().getQuantityString(R.plurals.activity_description, others, names.get(0), text, others - 1);
            descriptionView.setText(desc);
            titleView.setText(activityWithCall.getCall().getTitle());
            progressView.bindCall(activityWithCall.getCall().getId(), lifecycleOwner);
        }

        @Override
        public void onClick(View view) {
            // With a null listener, clicks on both views do nothing.
            if (actionListener != null) {
                if (view == rootLayout) {
                    actionListener.onItemClicked(boundItem, position);
                }
                if (view == progressView) {
                    // The action is read from the progress view at click time, not at bind time.
                    actionListener.onActionClicked(progressView.getCurrentAction(), boundItem.getCall(), position);
                }
            }
        }
    }

    /**
     * Receives row clicks and progress-view actions, each with the position from the row's last
     * bind.
     */
    public interface ActionListener {
        void onItemClicked(CallWithActivities activityWithCall, int position);
        void onActionClicked(CallDownloadProgressView.CallDownloadAction action, CallItem call, int position);
    }

}
