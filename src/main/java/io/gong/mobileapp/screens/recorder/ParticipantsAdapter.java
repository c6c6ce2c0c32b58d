/*
 * Shows a list of Participant objects, one row each with a name, an optional title line and an
 * email. onCreateViewHolder inflates the row layout, and the view holder looks up its three
 * TextViews once. onBindViewHolder then fills them from the participant at the holder's position.
 * The list is held by reference, so changes to it appear only after the adapter is notified.
 */
package io.gong.mobileapp.screens.recorder;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AppUtils;

import io.gong.mobileapp.R;

import model.Participant;

import java.util.List;

public class ParticipantsAdapter extends RecyclerView.Adapter<ParticipantsAdapter.ParticipantViewHolder> {

    private final List<Participant> attendees;

    ParticipantsAdapter(List<Participant> attendees){
        this.attendees = attendees;
    }

    @Override
    public void onBindViewHolder(@NonNull ParticipantsAdapter.ParticipantViewHolder holder, int position) {
        Participant attendee = attendees.get(holder.getAdapterPosition());
        // A null or empty name is shown as an empty string.
        holder.nameView.setText(!TextUtils.isEmpty(attendee.getName()) ? attendee.getName() : "");
        // Title and company are joined with ", " by joinNonEmpty. When the result is empty the
        // view is set to GONE so no blank line takes space. VISIBLE is set again on every bind
        // because a recycled holder may arrive hidden.
        String title = AppUtils.joinNonEmpty(attendee.getTitle(), attendee.getCompany(), ", ");
        if (!TextUtils.isEmpty(title)) {
            holder.titleView.setVisibility(View.VISIBLE);
            holder.titleView.setText(title);
        } else {
            holder.titleView.setVisibility(View.GONE);
        }
        holder.emailView.setText(attendee.getEmail());
    }

    @NonNull
    @Override
    public ParticipantViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_meeting_recorder_participants_rv_item, parent, false);
        return new ParticipantViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return attendees.size();
    }

    /**
     * Caches the row's three TextViews so binding does no view lookups.
     */
    static class ParticipantViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView titleView;
        private TextView emailView;
        ParticipantViewHolder(@NonNull View itemView) {
            super(itemView);
            this.nameView = itemView.findViewById(R.id.text_view_meeting_recorder_participant_name);
            this.titleView = itemView.findViewById(R.id.text_view_meeting_recorder_participant_title);
            this.emailView = itemView.findViewById(R.id.text_view_meeting_recorder_participant_email);
        }

    }
}
