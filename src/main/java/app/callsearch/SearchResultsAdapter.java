/*
 * Shows transcript hits as rows with snippet, speaker name, start time and speaker avatar. The
 * fragment supplies hits and call details together through setResults, which rebinds the whole
 * list. It also sets a click listener, which must be set before rows are created because each
 * ViewHolder keeps the listener it was built with. Speakers are matched by id against the call's
 * speaker list, and unmatched hits show as unidentified with a gray avatar.
 */
package app.callsearch;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AppUtils;

import zalreto.CallDetails;
import zalreto.Speaker;

import io.gong.mobileapp.AppModel;
import io.gong.mobileapp.R;
import io.gong.mobileapp.model.search.TranscriptHit;

import java.util.List;

public class SearchResultsAdapter extends RecyclerView.Adapter<SearchResultsAdapter.ResultViewHolder> {
    /**
     * Application context, so the adapter holds no reference to the activity.
     */
    private final Context appContext;
    private CallDetails callDetails;
    /**
     * Null until setResults first runs; getItemCount then reports zero, so no row is bound.
     */
    @Nullable
    private List<TranscriptHit> results;
    // Pre-defined colors for avatars
    private final Drawable defaultAvatarGray;
    private final Drawable defaultAvatarPrimary;
    private final Drawable defaultAvatarAccent;
    // Item click listener
    private OnResultClickListener resultClickListener;

    interface OnResultClickListener {
        void onResultClick(@NonNull TranscriptHit result);
    }

    @Override
    public void onBindViewHolder(@NonNull ResultViewHolder holder, int position) {
        // callDetails is assigned together with results in setResults, so it is set whenever rows
        // exist.
        holder.result = results.get(position);
        holder.commentText.setText(SearchHighlighter.highlight(appContext, holder.result.getSnippet()));   // Comment
        // Get the speaker name in order to display it.
        final Long speakerId = holder.result.getSpeakerId();
        final Speaker speaker = findSpeaker(callDetails.getSpeakers(), speakerId);
        holder.speakerName.setText(speaker != null ? speaker.getName() : "Unidentified");
        // Timestamp
        final long elapsedMillis = (long) (holder.result.getStartTimeSec() * 1000);    // show the start time of the snippet
        holder.timeText.setText(AppUtils.formatElapsedTime(elapsedMillis));
        // Speaker avatar initials
        holder.avatarText.setText(speaker != null ? speaker.getInitials() : "?");
        // The avatar colour depends on whether the speaker's email matches the signed-in user's.
        applySpeakerBackground(holder.avatarText, speaker, AppModel.getInstance().getUser().getEmailAddress());
    }

    @NonNull
    @Override
    public ResultViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_call_search_rv_item, parent, false);
        // The holder captures the listener that is current at creation time.
        return new ResultViewHolder(itemView, resultClickListener);
    }

    /**
     * Gray for an unmatched speaker, primary when the speaker's email equals the user's ignoring
     * case, and accent otherwise. An empty speaker email never counts as the user.
     */
    void applySpeakerBackground(TextView avatarView, Speaker speaker, String currentUserEmail) {
        if (speaker == null) {
            avatarView.setBackground(defaultAvatarGray); // Unidentified speaker
        } else if (!TextUtils.isEmpty(speaker.getEmail()) && speaker.getEmail().equalsIgnoreCase(currentUserEmail)) {
            avatarView.setBackground(defaultAvatarPrimary); // Current user
        } else {
            avatarView.setBackground(defaultAvatarAccent); // Other speaker
        }
    }

    /**
     * Linear scan that returns the first speaker whose non-null id equals speakerId. A null
     * speakerId matches nothing, and null is returned when no speaker matches.
     */
    @Nullable
    private Speaker findSpeaker(List<Speaker> speakers, Long speakerId) {
        for (Speaker speaker : speakers) {
            if (speaker.getId() != null && speaker.getId().equals(speakerId)) {
                return speaker;
            }
        }
        return null;
    }

    public void setResults(List<TranscriptHit> results, CallDetails callDetails) {
        this.results = results;
        this.callDetails = callDetails;
        // Full refresh rather than item-level changes, since the list is replaced wholesale.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return results == null ? 0 : results.size();
    }

    public SearchResultsAdapter(final @NonNull Context context) {
        // The tinted avatars are built once here and shared by every row.
        this.appContext = context.getApplicationContext();
        // Initialize default avatar colors (gray, primary, accent)
        defaultAvatarGray = AppUtils.getTintedDrawable(appContext, R.drawable.speaker_default_avatar, R.color.gong_gray_10);
        defaultAvatarPrimary = AppUtils.getTintedDrawable(appContext, R.drawable.speaker_default_avatar, R.color.colorPrimary);
        defaultAvatarAccent = AppUtils.getTintedDrawable(appContext, R.drawable.speaker_default_avatar, R.color.colorAccent);
    }

    public void setOnResultClickListener(OnResultClickListener listener) {
        resultClickListener = listener;
    }

    public static class ResultViewHolder extends RecyclerView.ViewHolder {
        // UI elements
        private TextView commentText;
        private TextView timeText;
        private TextView avatarText;
        private TextView speakerName;
        /**
         * Assigned on each bind, so the click handler reports the hit this recycled row currently
         * shows.
         */
        TranscriptHit result;   // The data item to display
        private OnResultClickListener listener;

        public ResultViewHolder(View view, OnResultClickListener clickListener) {
            super(view);
            this.listener = clickListener;
            this.commentText = view.findViewById(R.id.text_view_comment_text);
            this.speakerName = view.findViewById(R.id.text_view_speaker);
            this.timeText = view.findViewById(R.id.text_view_search_result_time);
            this.avatarText = view.findViewById(R.id.text_view_comment_speaker_avatar);

            // Set up the item click (only one clickable object at the moment).
            view.findViewById(R.id.search_item_relative_layout).setOnClickListener(new View.OnClickListener() {
                // A click on the row layout passes the bound hit. With a null listener, clicks do
                // nothing.
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onResultClick(result);
                    }
                }
            });
        }
    }
}
