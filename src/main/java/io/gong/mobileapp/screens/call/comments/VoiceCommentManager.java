/*
 * Records a voice comment to an AAC file with MediaRecorder and plays voice comments through one
 * lazily created ExoPlayer. The recorded file's path is saved in PreferencesCache once recording
 * starts, so getFile can rebuild the File when the field is null. Playback is coordinated with a
 * CommentEventListener controller: starting an item first asks the controller to reset the other
 * items and then reports the start, and when playback ends or fails the player listener resets the
 * items and rewinds. The controller must be set before any playback call, and loadUri and
 * resetPlayback use the player field directly, so they need ensurePlayer to have run first.
 */
package io.gong.mobileapp.screens.call.comments;

import android.content.Context;
import android.media.MediaRecorder;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import app.reaction.CommentEventListener;
import app.util.AppLog;
import app.util.AppUtils;
import app.util.PreferencesCache;

import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;

import io.gong.mobileapp.screens.call.ExoPlayerManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class VoiceCommentManager {

    /**
     * Gives day, month, year and 12-hour clock time down to seconds, so each recording gets a
     * distinct name unless two start within the same second.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("d-MM-yyyy-hh-mm-ss", Locale.US);
    private final Context context;
    private ExoPlayer player;
    private MediaRecorder recorder;
    private File file;
    private CommentEventListener controller;
    /**
     * Used only in the file name; a null id is concatenated as the text "null".
     */
    private Long callId;

    public VoiceCommentManager(Context context) {
        this.context = context;
    }

    private File createFile() {
        String date = dateFormat.format(new Date());
        // For call 42 this yields "call-42-vc-<timestamp>.aac", which AppUtils.getAudioFile places
        // under "voice_comments".
        String fileName = "call-" + callId + "-vc-" + date + ".aac";
        return AppUtils.getAudioFile(context, fileName, "voice_comments");
    }

    private void ensurePlayer() {
        // The player is built once and the listener attached once, so repeated playback does not
        // stack listeners.
        if (player == null) {
            player = new ExoPlayer.Builder(context).build();
            attachPlayerListener();
        }
    }

    /**
     * Receives recorder info callbacks. On the listed codes the field is cleared before teardown,
     * so a later stopRecording returns early instead of stopping this recorder a second time. The
     * local reference is still used for stop and release, and the codes are logged even when those
     * calls throw.
     */
    private void onRecorderInfo(MediaRecorder mediaRecorder, int what, int extra) {
        if (what == MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN
                || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
                || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
            recorder = null;
            try {
                mediaRecorder.stop();
                mediaRecorder.release();
            } catch (IllegalStateException e) {
                AppLog.logException(new RuntimeException("Voice comment info error: couldn't stop / release recorder", e));
            } finally {
                AppLog.error("Voice comment info error: what: " + what + " extra: " + extra);
            }
        }
    }

    private void startPlayback(int position) {
        // The player exists before the controller is told, and play-when-ready is set only after
        // that.
        ensurePlayer();
        controller.onVoicePlaybackStarted(position, this);
        player.setPlayWhenReady(true);
    }

    /**
     * MediaRecorder expects the audio source before the output format, the encoder after the
     * format, and prepare last. Mono 22050 Hz audio at 32000 bit/s comes to about 4000 bytes per
     * second.
     */
    private void prepareRecorder(String path) throws IOException {
        AppLog.debug("Creating and preparing MediaRecorder...");
        recorder = new MediaRecorder();
        setRecorderListeners();
        recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        recorder.setAudioSamplingRate(22050);
        recorder.setAudioChannels(1);
        recorder.setAudioEncodingBitRate(32000);

        recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(path);
        recorder.prepare();
    }

    private void resetPlayback() {
        // Passing null exempts no index. Rewinding to 0 and pausing means the next tap plays the
        // comment from its start.
        updateControllerState(null);
        player.seekTo(0L);
        player.setPlayWhenReady(false);
    }

    private void setRecorderListeners() {
        recorder.setOnInfoListener((mediaRecorder, what, extra) -> onRecorderInfo(mediaRecorder, what, extra));
        recorder.setOnErrorListener((mediaRecorder, what, extra) -> onRecorderError(mediaRecorder, what, extra));
    }

    /**
     * Returns the current recording, or falls back to the persisted path when the field is null.
     * The file's existence is not checked, and null is returned when no path was ever stored.
     */
    File getFile() {
        if (file == null) {
            AppLog.debug("Requested voice comment file but doesn't exist - trying to restore from storage...");
            String path = PreferencesCache.getInstance().getVoiceCommentPath();
            if (!TextUtils.isEmpty(path)) {
                file = new File(path);
                AppLog.debug("Successfully restored voice comment file from storage");
            } else {
                AppLog.error("Failed to find voice comment on storage - returning null");
            }
        }
        return file;
    }

    /**
     * Tapping the item that is playing pauses it through the controller. Any other item is first
     * made current, and then startPlayback runs on it.
     */
    void togglePlayback(int position, CommentPlaybackItem item) {
        // Pausing keeps the position, so resuming the same item continues from there.
        if (item.isPlaying()) {
            player.setPlayWhenReady(false);
            controller.onVoicePlaybackPaused(position, this);
        } else {
            if (player != null) {
                // Any earlier playback is paused before the controller switches to the new item.
                player.setPlayWhenReady(false);
            }
            updateControllerState(position);
            startPlayback(position);
        }
    }

    void startRecording() {
        // A new file is created for every recording. The field points at it even if starting
        // fails, while the preferences still hold the previous path.
        file = createFile();
        try {
            prepareRecorder(file.getPath());
            AppLog.debug("Starting MediaRecorder...");
            recorder.start();

            PreferencesCache.getInstance().setVoiceCommentPath(file.getPath());
        } catch (RuntimeException | IOException e) {
            Toast.makeText(context, "Voice comment recording cannot be started", Toast.LENGTH_LONG).show();
            AppLog.logException(e);
            if (recorder != null) {
                recorder.reset();
                recorder.release();
                recorder = null;
            }
        }
    }

    public void releasePlayer() {
        if (player != null) {
            player.release();
        }
    }

    /**
     * Replaces the media source and prepares it. Playback begins only once play-when-ready is set
     * by startPlayback.
     */
    public void loadUri(String uri) {
        player.setMediaSource(ExoPlayerManager.createMediaSource(context, Uri.parse(uri)));
        player.prepare();
    }

    /**
     * stop() throws a RuntimeException when almost no data was captured. reset() runs in finally
     * so the recorder returns to its initial state either way, and it is then released.
     */
    void stopRecording() {
        // Nothing is recording, or the info listener has already torn the recorder down.
        if (recorder == null) {
            return;
        }
        try {
            AppLog.debug("Stopping MediaRecorder...");
            recorder.stop();
        } catch (RuntimeException e) {
            AppLog.error("Failed to stop recording: " + e);
        } finally {
            recorder.reset();
            recorder.release();
            recorder = null;
        }
    }

    static void onPlaybackFinished(VoiceCommentManager manager) {
        manager.resetPlayback();
    }

    /**
     * Only logs; the recorder itself is left as it is.
     */
    private static void onRecorderError(MediaRecorder mediaRecorder, int what, int extra) {
        AppLog.error("Voice recorder, media recorder error: what: " + what + " extra: " + extra);
    }

    private void attachPlayerListener() {
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // Only the ended state resets playback; all other states are just logged.
                if (state == Player.STATE_ENDED) {
                    onPlaybackFinished(VoiceCommentManager.this);
                }
                AppLog.debug("Voice comment playback, playbackState = " + stateName(state));
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // An error is handled like the end of playback, so the item is not left marked as
                // playing.
                onPlaybackFinished(VoiceCommentManager.this);
                AppLog.debug("Voice comment playback  onPlayerError(): " + error);
            }

            // Only used for logging.
            String stateName(int playbackState) {
                switch (playbackState) {
                    case Player.STATE_IDLE:
                        return "STATE_IDLE";
                    case Player.STATE_BUFFERING:
                        return "STATE_BUFFERING";
                    case Player.STATE_READY:
                        return "STATE_READY";
                    case Player.STATE_ENDED:
                        return "STATE_ENDED";
                    default:
                        return "UNKNOWN STATE !";
                }
            }
        });
    }

    private void updateControllerState(Integer itemIndex) {
        controller.resetVoiceCommentsExcept(itemIndex);
    }

    public ExoPlayer getPlayer() {
        return player;
    }

    /**
     * Expects the file field to be set. More than 1024 bytes counts as valid, which at about 4000
     * bytes per second is roughly a quarter second of audio.
     */
    boolean hasValidRecording() {
        if (file.exists()) {
            long fileSize = Integer.parseInt(String.valueOf(file.length()));
            return fileSize > 1024;
        }
        return false;
    }

    public void setCallId(Long callId) {
        this.callId = callId;
    }

    void setController(CommentEventListener controller) {
        this.controller = controller;
    }
}
