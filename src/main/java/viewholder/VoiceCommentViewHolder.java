/*
 * Binds the voice part of a comment row and drives its progress bar. Clicks on the play button or
 * the bubble go to the listener with the row's position, and the adapter side then calls
 * startPlayback, showPlaying or showReady. While a player is attached, updateProgress reposts
 * itself every PROGRESS_INTERVAL_MS on the row's view until playback stops. showReady detaches the
 * player and cancels the pending update.
 */
package viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.reaction.CommentListener;

import com.google.android.exoplayer2.ExoPlayer;

import io.gong.mobileapp.R;
import io.gong.mobileapp.screens.call.comments.VoiceCommentManager;

/**
 * A voice comment or reply. The play button and the bubble around it toggle playback through the
 * listener; while playing, the progress bar follows the shared voice player.
 */
public class VoiceCommentViewHolder extends CommentOptions {

    private static final long PROGRESS_INTERVAL_MS = 200;

    public final TextView durationText;
    public final ImageView playButton;
    public final View voiceBubble;
    private final ProgressBar progressBar;
    /**
     * Kept as one instance so that removeCallbacks can find and cancel the exact Runnable that
     * postDelayed queued.
     */
    private final Runnable progressUpdater = this::updateProgress;
    /**
     * The player whose position the bar shows; it is null when this row is not playing, which
     * makes updateProgress return at once.
     */
    private VoiceCommentManager player;

    public VoiceCommentViewHolder(View itemView, CommentListener listener) {
        super(itemView, listener);
        durationText = itemView.findViewById(R.id.comment_voice_duration_text);
        playButton = itemView.findViewById(R.id.comment_voice_play_button);
        voiceBubble = itemView.findViewById(R.id.comment_voice_bubble);
        progressBar = itemView.findViewById(R.id.comment_voice_progress);
        playButton.setOnClickListener(this::onPlayClicked);
        voiceBubble.setOnClickListener(this::onPlayClicked);
    }

    private void onPlayClicked(View view) {
        // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being removed
        // or rebound.
        listener.onVoicePlayClicked(getAdapterPosition(), item);
    }

    /**
     * Loads this comment's recording into the voice player, which starts it when ready.
     */
    public void startPlayback(VoiceCommentManager voicePlayer) {
        voicePlayer.loadUri(item.getCommentData().getAudioUrl());
        showPlaying(voicePlayer);
    }

    public void showReady() {
        itemView.removeCallbacks(progressUpdater);
        player = null;
        progressBar.setProgress(0);
    }

    public void showPlaying(VoiceCommentManager voicePlayer) {
        player = voicePlayer;
        // Cancels any pending update before starting a new chain, so repeated calls do not stack
        // several loops.
        itemView.removeCallbacks(progressUpdater);
        updateProgress();
    }

    private void updateProgress() {
        ExoPlayer exoPlayer = player != null ? player.getPlayer() : null;
        if (exoPlayer == null) {
            return;
        }
        long duration = exoPlayer.getDuration();
        if (duration > 0) {
            // Multiplying before dividing keeps precision in long arithmetic: with a max of 100,
            // 30000 ms played of 120000 ms gives 25. Before the media is prepared, the duration is
            // negative (unknown), so the bar stays where it is.
            progressBar.setProgress((int) (progressBar.getMax() * exoPlayer.getCurrentPosition() / duration));
        }
        // Buffering keeps the loop alive, so the bar moves once the loaded URI starts playing;
        // when playback is paused or ended, the chain stops until showPlaying is called again.
        if (exoPlayer.isPlaying() || exoPlayer.getPlaybackState() == ExoPlayer.STATE_BUFFERING) {
            itemView.postDelayed(progressUpdater, PROGRESS_INTERVAL_MS);
        }
    }
}
