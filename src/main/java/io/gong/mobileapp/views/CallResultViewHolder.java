/*
 * Renders one call row in a RecyclerView list and routes its taps to a listener. The constructor
 * looks up each child view once and registers this holder as click handler for the row body, the
 * join button, the download control and the transcript-snippet views. bind then fills those views
 * from a CallItem and stores the call and position that onClick later passes back. Because holders
 * are recycled, bind sets visibility and content for every status instead of relying on layout
 * defaults. setExpanded shows or hides the snippet block separately from bind, and snippet or
 * show-all taps reach the listener only when it also implements TranscriptActionListener.
 */
package io.gong.mobileapp.views;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AppUtils;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import com.bumptech.glide.request.RequestOptions;

import zalreto.CallItem;
import zalreto.CallStatus;
import zalreto.MediaType;

import androidx.core.content.res.ResourcesCompat;

import io.gong.mobileapp.AppModel;
import io.gong.mobileapp.R;
import io.gong.mobileapp.model.search.TranscriptHit;

public class CallResultViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public final ImageView callIcon;
    public final TextView titleView;
    public final TextView durationView;
    public final TextView commentsView;
    public final TextView ownerView;
    public final TextView accountInfoView;
    public final TextView listenedView;
    public final CallDownloadProgressView downloadProgress;

    public final TextView speakerAvatar;
    public final TextView speakerName;
    public final TextView snippetView;
    public final TextView showAllIcon;
    public final TextView showAllView;
    public final Button joinButton;
    public final ProgressBar joinProgress;

    private final Context context;
    private final LifecycleOwner lifecycleOwner;

    /**
     * Written by bind and read by onClick, so a tap always reports the most recently bound call
     * and position; onClick expects bind to have run first.
     */
    public int position;
    public CallItem call;

    /**
     * Built once per holder and reused for every thumbnail load: crop to fill the icon, then round
     * the corners by 4 dp converted to pixels.
     */
    private final RequestOptions requestOptions;

    private final CallActionListener listener;

    private final RelativeLayout itemLayout;

    /**
     * Only mirrors the last setExpanded call; bind leaves it and the snippet views alone, so a
     * recycled holder keeps the previous row's expanded state until setExpanded is called again.
     */
    private boolean expanded;

    public CallResultViewHolder(
            Context context,
            LifecycleOwner lifecycleOwner,
            View view,
            CallActionListener listener
    ) {
        super(view);
        this.context = context;
        this.lifecycleOwner = lifecycleOwner;

        this.listener = listener;
        itemLayout = view.findViewById(R.id.activity_search_results_rv_item_relative_layout);
        itemLayout.setOnClickListener(this);
        callIcon = view.findViewById(R.id.image_view_call_icon);

        titleView = view.findViewById(R.id.text_view_call_title);

        durationView = view.findViewById(R.id.text_view_call_duration);

        commentsView = view.findViewById(R.id.text_view_call_comments);

        ownerView = view.findViewById(R.id.text_view_call_owner_name);

        accountInfoView = view.findViewById(R.id.text_view_call_account_info);

        listenedView = view.findViewById(R.id.call_listened);

        downloadProgress = view.findViewById(R.id.call_download_progress_view);
        downloadProgress.setOnClickListener(this);

        speakerAvatar = view.findViewById(R.id.text_view_transcript_speaker_avatar);
        speakerAvatar.setOnClickListener(this);
        speakerName = view.findViewById(R.id.text_view_transcript_speaker_name);
        speakerName.setOnClickListener(this);
        snippetView = view.findViewById(R.id.text_view_transcript_snippet);
        snippetView.setOnClickListener(this);
        showAllIcon = view.findViewById(R.id.text_view_transcript_show_all_results_icon);
        showAllIcon.setOnClickListener(this);
        showAllView = view.findViewById(R.id.text_view_transcript_show_all_results);
        showAllView.setOnClickListener(this);

        joinButton = view.findViewById(R.id.button_join_call);
        joinButton.setOnClickListener(this);
        joinProgress = view.findViewById(R.id.join_progress_bar);

        requestOptions = new RequestOptions()
                .transform(
                        new CenterCrop(),
                        new RoundedCorners(AppUtils.dpToPx(4))
                );
    }

    /**
     * Completed or recording calls get the darker gray and every other status the lighter one, so
     * rows that are not ready look dimmed. Reads the bound call, so it is only valid after bind
     * has assigned it.
     */
    private void setTextColorByStatus(TextView textView) {
        boolean isCallReady = call.getStatus() == CallStatus.COMPLETED || call.getStatus() == CallStatus.RECORDING;

        int colorId = isCallReady ? R.color.gong_gray_90 : R.color.gong_gray_40;
        textView.setTextColor(ResourcesCompat.getColor(context.getResources(), colorId, null));
    }


    public void bind(CallItem call, int position) {
        this.call = call;
        this.position = position;

        // Rows for calls that are neither completed nor recording ignore taps on the body; the
        // join button and download control keep their own listeners.
        itemLayout.setClickable(isCallReady());

        if (this.call.getMediaType() == MediaType.VIDEO) {
            String imageUrl = this.call.getThumbnailUrl();
            if (imageUrl != null) {
                callIcon.setBackgroundResource(R.drawable.call_icon_border);
                com.bumptech.glide.Glide.with(callIcon.getContext())
                        .load(imageUrl)
                        .apply(requestOptions)
                        .placeholder(R.drawable.call_icon_placeholder)
                        .into(callIcon);
            } else {
                // Cancels any pending thumbnail request so a late result from an earlier bind
                // can't replace the static icon set below.
                com.bumptech.glide.Glide.with(callIcon.getContext()).clear(callIcon);
                callIcon.setBackground(null);
                callIcon.setImageResource(this.call.isMeetingRecorder() ? R.drawable.call_icon_meeting_recorder : R.drawable.call_icon_video);
            }
        } else {
            // Holders are reused, so this clears a border and a pending thumbnail load that an
            // earlier video bind may have set.
            com.bumptech.glide.Glide.with(callIcon.getContext()).clear(callIcon);
            callIcon.setBackground(null);
            callIcon.setImageResource(R.drawable.call_icon_audio_only);
        }
        titleView.setText(this.call.getTitle());

        setTextColorByStatus(titleView);

        // Seconds are converted to milliseconds before formatting, e.g. 125 s becomes 125000 ms. A
        // completed call with zero duration, and any status other than analyzing or recording,
        // gets empty text so old text from a recycled row is cleared.
        if (this.call.getDurationSec() > 0 && this.call.getStatus() == CallStatus.COMPLETED) {
            String duration = AppUtils.formatElapsedTime(this.call.getDurationSec() * 1000);
            durationView.setText(duration);
        } else if (this.call.getStatus() == CallStatus.ANALYZING) {
            durationView.setText(this.call.getStatus().toString());
        } else if (this.call.getStatus() == CallStatus.RECORDING) {
            durationView.setText(R.string.on_air);
        } else {
            durationView.setText("");
        }

        // Hides a spinner left by an earlier join tap; only recording calls show the join button.
        joinProgress.setVisibility(View.GONE);
        if (this.call.getStatus() == CallStatus.RECORDING) {
            joinButton.setVisibility(View.VISIBLE);
        } else {
            joinButton.setVisibility(View.GONE);
        }

        // A count of zero hides the view rather than showing "0".
        int commentCount = this.call.getCommentCount();
        if (commentCount > 0) {
            commentsView.setVisibility(View.VISIBLE);
            commentsView.setText(String.valueOf(commentCount));
            setTextColorByStatus(commentsView);
        } else {
            commentsView.setVisibility(View.GONE);
        }

        listenedView.setVisibility(this.call.isListened() ? View.VISIBLE : View.GONE);
        ownerView.setText(this.call.getOwner().getFullName());
        setTextColorByStatus(ownerView);

        // Joins only the parts that are present. Example: account X, stage Y and amount 5000 give
        // "X, Y, " followed by 5000 in the company-settings currency format; an amount of 0 counts
        // as absent. Without an account name the line is hidden and stage and amount are not shown
        // either.
        String callLocationTxt = this.call.getAccountOrLeadName();
        if (callLocationTxt != null) {
            callLocationTxt += this.call.getOpportunityStage() != null ? ", " + this.call.getOpportunityStage() : "";
            callLocationTxt += this.call.getOpportunityAmount() != 0 ? ", " + AppModel.getInstance().getCompanySettings().getCurrencyFormat().format(this.call.getOpportunityAmount()) : "";
            accountInfoView.setVisibility(View.VISIBLE);
            accountInfoView.setText(callLocationTxt);

            // account info text view is visible, so set speaker name text view below it
            ((RelativeLayout.LayoutParams)speakerName.getLayoutParams()).addRule(
                    RelativeLayout.BELOW, accountInfoView.getId());
        } else {
            accountInfoView.setVisibility(View.GONE);
        }
        setTextColorByStatus(accountInfoView);

        // INVISIBLE keeps the control's space in the layout so rows line up; only completed calls
        // bind the control to this call id and lifecycle owner.
        boolean isCompleted = this.call.getStatus() == CallStatus.COMPLETED;

        downloadProgress.setVisibility(isCompleted ? View.VISIBLE : View.INVISIBLE);
        if (isCompleted) {
            downloadProgress.bindCall(this.call.getId(), lifecycleOwner);
        }
    }

    /**
     * All five snippet views always share one visibility.
     */
    public void setExpanded(boolean isExpanded) {
        this.expanded = isExpanded;
        speakerAvatar.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
        speakerName.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
        snippetView.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
        showAllIcon.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
        showAllView.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
    }

    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public void onClick(View view) {
        // Nothing happens when no listener was supplied. Each branch below is tested on its own
        // against the tapped view.
        if (listener != null) {
            if (view == itemLayout || view == joinButton) {
                // For a live call the join button is swapped for a spinner at once; the next bind
                // hides the spinner again.
                if (call.getStatus() == CallStatus.RECORDING) {
                    joinButton.setVisibility(View.INVISIBLE);
                    joinProgress.setVisibility(View.VISIBLE);
                }
                listener.onItemClicked(call, position);
            }
            // The first transcript hit of the call is passed as the snippet.
            if (view == snippetView || view == speakerName || view == speakerAvatar) {
                if (listener instanceof TranscriptActionListener) {
                    ((TranscriptActionListener) listener).onSnippetClicked(call, call.getTranscriptHits().get(0), position);
                }
            }
            // Show-all views are matched by their resource id rather than by reference.
            if (view != null
                && (view.getId() == R.id.text_view_transcript_show_all_results || view.getId() == R.id.text_view_transcript_show_all_results_icon)) {
                if (listener instanceof TranscriptActionListener) {
                    ((TranscriptActionListener) listener).onShowAllClicked(call, position);
                }
            }
            if (view == downloadProgress) {
                // The listener gets whichever action the download control reports at the moment of
                // the tap.
                listener.onDownloadAction(downloadProgress.getCurrentAction(), call, position);
            }
        }
    }

    /**
     * Same readiness rule as setTextColorByStatus.
     */
    private boolean isCallReady() {
        return call.getStatus() == CallStatus.COMPLETED || call.getStatus() == CallStatus.RECORDING;
    }

    /**
     * Callbacks every host must handle; snippet and show-all callbacks exist only in the
     * sub-interface.
     */
    public interface CallActionListener {
        void onItemClicked(CallItem call, int position);

        void onDownloadAction(CallDownloadProgressView.CallDownloadAction action, CallItem call, int position);
    }

    public interface TranscriptActionListener extends CallActionListener {
        void onSnippetClicked(CallItem call, TranscriptHit snippet, int position);

        void onShowAllClicked(CallItem call, int position);
    }

}
