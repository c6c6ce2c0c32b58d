/*
 * Shows an array of meeting titles, one row each with a record button, and reports which row's
 * button was tapped. Each view holder registers itself as its button's click listener when
 * created. onBindViewHolder stores the bound position in the holder, so onClick passes that index
 * to the OnMeetingClickListener.
 */
package io.gong.mobileapp.screens.recorder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.gong.mobileapp.R;

public class UpcomingMeetingsAdapter extends RecyclerView.Adapter<UpcomingMeetingsAdapter.MeetingViewHolder>  {
    private final String[] titles;
    private final OnMeetingClickListener listener;

    UpcomingMeetingsAdapter(String[] titles, OnMeetingClickListener listener){
        this.titles = titles;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull UpcomingMeetingsAdapter.MeetingViewHolder holder, int position) {
        // The position is refreshed on every bind because holders are reused across rows. A holder
        // first bound to row 0 and later rebound to row 3 reports 3 when clicked.
        holder.position = position;
        holder.titleView.setText(titles[position]);
    }

    @NonNull
    @Override
    public UpcomingMeetingsAdapter.MeetingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_meeting_recorder_scheduled_meetings_rv_item, parent, false);
        return new MeetingViewHolder(view, this.listener);
    }

    @Override
    public int getItemCount() {
        return titles.length;
    }

    /**
     * Receives the index of the chosen title within the titles array.
     */
    public interface OnMeetingClickListener {
        void onMeetingSelected(int index);
    }
    static class MeetingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView titleView;
        final OnMeetingClickListener listener;
        private int position;

        /**
         * Only the record button triggers a selection; tapping elsewhere on the row does nothing.
         */
        MeetingViewHolder(@NonNull View itemView, OnMeetingClickListener listener) {
            super(itemView);
            this.listener = listener;
            this.titleView = itemView.findViewById(R.id.text_view_meeting_title);
            Button recordButton = itemView.findViewById(R.id.button_record_upcoming_meeting);
            recordButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            this.listener.onMeetingSelected(this.position);
        }
    }

}
