/*
 * Connects the call screen's player controls (play/pause, 15-second skips, next speaker, speed
 * steps and the segmented seek bar) to whichever ExoPlayer the ExoPlayerManager singleton reports
 * as active, and relays position, media-type, error and play-state events to registered
 * PlayerListeners. The constructor binds views, and bindCall must run next: it hands the audio and
 * video sources to the manager, picks the active type, lays out the seek bar and registers the
 * player listener. While playWhenReady is true, a runnable posted on the play/pause button's queue
 * every 200 ms copies the player position into the seek bar. Dragging the bar pauses that polling.
 * suppressUpdates stops the bar following the player, but listeners are still told the position.
 */
package io.gong.mobileapp.screens.call;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.math.MathUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.AppUtils;

import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;

import io.gong.mobileapp.R;
import io.gong.mobileapp.screens.call.ExoPlayerManager.PlayerType;
import io.gong.mobileapp.views.CallSeekBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import zalreto.CallDetails;
import zalreto.CallSegment;

import app.styleable.Broadcasts;

import app.analytics2.AnalyticsManager;
import app.analytics2.CallPlayerProperty;
import app.analytics2.CallScreenEvent;

public class CallPlayerController {


    public void addListener(PlayerListener listener) {
        listeners.add(listener);
    }

    void bindCall(CallDetails call, PlayerType preferredPlayerType) {
        // A downloaded local audio file takes precedence over the remote audio URL.
        ExoPlayerManager.getInstance().play(PlayerType.AUDIO, call.isAudioDownloaded(activity) ? call.getLocalAudioUri(activity) : call.getAudioUrl());
        ExoPlayerManager.getInstance().play(PlayerType.VIDEO, call.getVideoUrl());
        // Video is the default only when the call has no audio URL and the device is online; an
        // explicit preferredPlayerType overrides this.
        boolean useVideo = TextUtils.isEmpty(call.getAudioUrl()) && AppUtils.isNetworkConnected(activity);
        if (preferredPlayerType == null) {
            preferredPlayerType = useVideo ? PlayerType.VIDEO : PlayerType.AUDIO;
        }
        setMediaType(preferredPlayerType);
        // The call duration is in seconds and the seek bar works in milliseconds, so 90 becomes
        // 90000.
        long durationMillis = call.getDuration() * 1000;
        durationView.setText(AppUtils.formatElapsedTime(durationMillis));
        seekBar.setSegments(call.getSpeakers(), call.getUnidentifiedSegments(), durationMillis);
        updateSpeedLabel(getPlayer().getPlaybackParameters().speed);
        updatePlayPauseIcon();
        // Kept for the broadcast that play() sends before starting playback.
        startTime = call.getStartTime().getMillis();
        // This listener drives the play/pause icon, the buffering spinner and the start and stop
        // of progress polling.
        registerPlayerListener();
    }

    public interface PlayerListener {

        void onPositionUpdate(long position, boolean userScrub);

        void onMediaTypeChanged(PlayerType type);

        void onPlaybackError(PlaybackException error);

        void onPlayWhenReadyChanged(boolean playWhenReady);
    }

    private final CallScreenActivity activity;
    private final List<PlayerListener> listeners = new ArrayList<>();
    private long startTime;
    /**
     * When true, progressUpdater leaves the seek bar alone but still notifies listeners.
     */
    private boolean suppressUpdates;
    private ImageView playPauseButton;
    private CallSeekBar seekBar;
    private ImageView back15Button;
    private ImageView next15Button;
    private ImageView speedUpButton;
    private ImageView speedDownButton;
    private ImageView nextSpeakerButton;
    private TextView durationView;
    private TextView playbackSpeedView;
    private TextView currentTimeView;
    private TextView speakerNameView;
    private ProgressBar bufferingProgress;
    /**
     * Created once, on the first play at zero volume, and shown again on later presses.
     */
    private Toast toast;

    CallPlayerController(CallScreenActivity activity) {
        this.activity = activity;
        bindViews();
    }

    private void bindViews() {
        playPauseButton = activity.findViewById(R.id.image_view_player_play_pause);
        playPauseButton.setOnClickListener(this::togglePlayPause);
        bufferingProgress = activity.findViewById(R.id.progress_bar_player_buffering_progress);
        currentTimeView = activity.findViewById(R.id.text_view_current_time);
        speakerNameView = activity.findViewById(R.id.text_view_speaker_name);
        durationView = activity.findViewById(R.id.text_view_call_duration);
        seekBar = activity.findViewById(R.id.call_seek_bar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user are tracked; changes made by setPosition arrive with
                // fromUser false.
                if (fromUser) AnalyticsManager.getInstance().trackEventWithTwoParams(CallScreenEvent.CALL_NAVIGATION, CallPlayerProperty.NAVIGATION_TYPE, CallPlayerProperty.TIMELINE_TAP, CallPlayerProperty.CALL_ID, activity.getCallId());
                // Progress is treated as milliseconds, so the time label follows the thumb during
                // a drag.
                currentTimeView.setText(AppUtils.formatElapsedTime(progress));
                String currentSpeaker = ((CallSeekBar) seekBar).getCurrentSpeakerName();
                speakerNameView.setTypeface(null, Typeface.NORMAL);
                speakerNameView.setText(currentSpeaker);
                // This also fires for programmatic setProgress calls, so listeners see polled
                // positions here with userScrub false.
                listeners.stream().forEach(l -> l.onPositionUpdate(progress, fromUser));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops polling so the updater cannot pull the thumb back while the user is
                // dragging it.
                scheduleProgressUpdates(false);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Polling is rescheduled even when paused; the runnable then runs once and stops
                // because playWhenReady is false.
                scheduleProgressUpdates(true);
                getPlayer().seekTo(seekBar.getProgress());
            }
        });
        back15Button = activity.findViewById(R.id.image_view_player_back_15);
        back15Button.setOnClickListener(this::skipBackward);
        nextSpeakerButton = activity.findViewById(R.id.image_view_player_next_speaker);
        nextSpeakerButton.setOnClickListener(this::seekToNextSpeaker);
        next15Button = activity.findViewById(R.id.image_view_player_next_15);
        next15Button.setOnClickListener(this::skipForward);
        playbackSpeedView = activity.findViewById(R.id.text_view_player_playback_speed);
        speedUpButton = activity.findViewById(R.id.text_view_player_playback_speed_up);
        speedUpButton.setOnClickListener(this::onSpeedUpClicked);
        speedDownButton = activity.findViewById(R.id.text_view_player_playback_speed_down);
        speedDownButton.setOnClickListener(this::onSpeedDownClicked);
    }

    private void onSpeedUpClicked(View v) {
        changePlaybackSpeed(true);
    }

    private void onSpeedDownClicked(View v) {
        changePlaybackSpeed(false);
    }

    // NOTE: keys are the current speed, values are the next speed
    private static final Map<String, Float> speedUpSteps = new HashMap<String, Float>() {{
        put("1x", 1.25f);
        put("1.25x", 1.5f);
        put("1.5x", 1.75f);
        put("1.75x", 2.0f);
        put("2x", 2.25f);
        put("2.25x", 2.5f);
    }};

    // NOTE: keys are the current speed, values are the next speed
    private static final Map<String, Float> speedDownSteps = new HashMap<String, Float>() {{
        put("2.5x", 2.25f);
        put("2.25x", 2.0f);
        put("2x", 1.75f);
        put("1.75x", 1.5f);
        put("1.5x", 1.25f);
        put("1.25x", 1.0f);
    }};

    private void changePlaybackSpeed(boolean up) {
        CallPlayerProperty propertyDirection = up ? CallPlayerProperty.UP : CallPlayerProperty.DOWN;
        AnalyticsManager.getInstance().trackEventWithTwoParams(CallScreenEvent.CALL_PLAYBACK_SPEED, CallPlayerProperty.CHANGE_DIRECTION, propertyDirection, CallPlayerProperty.CALL_ID, activity.getCallId());
        // The lookup is keyed on the label text, so the label must match the player's speed. A
        // speed that is not in a table makes the button a no-op, although the analytics event
        // above is still sent.
        String current = playbackSpeedView.getText().toString();
        Float next = up ? speedUpSteps.get(current) : speedDownSteps.get(current);
        if (next != null) {
            // Only the active player gets the new speed; the other player keeps its own.
            ExoPlayerManager.getInstance().getActivePlayer().setPlaybackParameters(new PlaybackParameters(next));
            updateSpeedLabel(next);
        }
    }

    public void updateSpeedLabel(float newSpeed) {
        // Whole speeds drop the decimal (2.0 gives "2x", 1.5 gives "1.5x"), which keeps the output
        // equal to the keys in the step tables.
        playbackSpeedView.setText(newSpeed == (int) newSpeed ? (int) newSpeed + "x" : newSpeed + "x");
    }

    private void togglePlayPause(View v) {
        // The toggle follows playWhenReady rather than actual playback, so a tap while buffering
        // pauses.
        if (getPlayer().getPlayWhenReady()) {
            AnalyticsManager.getInstance().trackEventWithTwoParams(CallScreenEvent.CALL_PLAY_PAUSE, CallPlayerProperty.IS_MOBILE, true, CallPlayerProperty.PLAY_PAUSE, CallPlayerProperty.PAUSE);
            pause();
        } else {
            AnalyticsManager.getInstance().trackEventWithTwoParams(CallScreenEvent.CALL_PLAY_PAUSE, CallPlayerProperty.IS_MOBILE, true, CallPlayerProperty.PLAY_PAUSE, CallPlayerProperty.PLAY);
            play();
        }
    }

    private void skipForward(View v) {
        AnalyticsManager.getInstance().trackEventWithTwoParams(CallScreenEvent.CALL_NAVIGATION, CallPlayerProperty.NAVIGATION_TYPE, CallPlayerProperty.FORWARD, CallPlayerProperty.CALL_ID, activity.getCallId());
        // Targets past the end are clamped by setPosition, so skipping forward near the end lands
        // exactly at the seek bar maximum.
        seekTo(getPlayer().getCurrentPosition() + TimeUnit.SECONDS.toMillis(15));
    }

    private void skipBackward(View v) {
        AnalyticsManager.getInstance().trackEventWithTwoParams(CallScreenEvent.CALL_NAVIGATION, CallPlayerProperty.NAVIGATION_TYPE, CallPlayerProperty.BACKWARD, CallPlayerProperty.CALL_ID, activity.getCallId());
        // Negative targets clamp to zero: at 5000 ms this asks for -10000 and seeks to 0.
        seekTo(getPlayer().getCurrentPosition() - TimeUnit.SECONDS.toMillis(15));
    }

    private void seekToNextSpeaker(View v) {
        AnalyticsManager.getInstance().trackEventWithTwoParams(CallScreenEvent.CALL_NAVIGATION, CallPlayerProperty.NAVIGATION_TYPE, CallPlayerProperty.NEXT_SPEAKER, CallPlayerProperty.CALL_ID, activity.getCallId());
        seekTo(seekBar.getNextSpeakerPosition());
    }

    @SuppressLint("ShowToast")
    public void play() {
        float volumeRatio = AppUtils.getVolumeRatio(activity);
        // Zero volume only shows a hint; playback still starts.
        if (volumeRatio == 0) {
            if (toast == null) {
                toast = Toast.makeText(activity, activity.getString(R.string.turn_up_volume), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            }
            toast.show();
        }
        // Announces playback along with the call start time before the player is told to play.
        Intent intent = new Intent(Broadcasts.ACTION_PLAYBACK_POSITION);
        intent.putExtra(Broadcasts.EXTRA_START_TIME, startTime);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        getPlayer().setPlayWhenReady(true);
    }

    public void setPosition(long positionMillis, boolean sync) {
        // Clamped to the range 0 to the seek bar maximum, which is the call duration in
        // milliseconds.
        positionMillis = MathUtils.clamp((int) positionMillis, 0, seekBar.getMax());
        // sync is true when the position comes from the player itself, so only the bar moves.
        // Otherwise the player seeks as well.
        if (!sync) {
            getPlayer().seekTo(positionMillis);
        }
        seekBar.setProgress((int) positionMillis, !sync);
    }

    public void setMediaType(PlayerType type) {
        // The comparison is made before switching, so listeners hear about a change only when the
        // type really differs.
        boolean switched = ExoPlayerManager.getInstance().getPlayerType() != type;
        ExoPlayerManager.getInstance().switchPlayer(type);
        if (switched) {
            listeners.stream().forEach(l -> l.onMediaTypeChanged(type));
        }
    }

    public void setSuppressUpdates(boolean suppressUpdates) {
        this.suppressUpdates = suppressUpdates;
    }

    void setSnippetHighlights(List<CallSegment> highlights) {
        seekBar.setSnippetHighlights(highlights);
    }

    public long getPosition() {
        return getPlayer().getCurrentPosition();
    }

    public boolean isPlaying() {
        // This reports the request to play, so it is true while buffering too.
        return getPlayer().getPlayWhenReady();
    }

    public void pause() {
        getPlayer().setPlayWhenReady(false);
    }

    /**
     * Brings the play/pause icon and the speed label in line with the active player, e.g. after
     * another screen part moved it.
     */
    public void refreshPlaybackState() {
        updatePlayPauseIcon();
        updateSpeedLabel(getPlayer().getPlaybackParameters().speed);
    }

    public void seekTo(long positionMillis) {
        setPosition(positionMillis, false);
    }

    private void scheduleProgressUpdates(boolean schedule) {
        if (schedule) {
            // The button's message queue serves as the timer; removeCallbacks cancels a pending
            // run.
            playPauseButton.postDelayed(progressUpdater, 200);
        } else {
            playPauseButton.removeCallbacks(progressUpdater);
        }
    }

    private void updatePlayPauseIcon() {
        playPauseButton.setImageDrawable(AppCompatResources.getDrawable(activity, getPlayer().getPlayWhenReady() ? R.drawable.player_pause_white : R.drawable.player_play_white));
    }

    private void registerPlayerListener() {
        ExoPlayerManager.getInstance().setPlayerListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // The spinner is shown only in STATE_BUFFERING and hidden in every other state.
                bufferingProgress.setVisibility(state == Player.STATE_BUFFERING ? View.VISIBLE : View.GONE);
                if (state == Player.STATE_ENDED) {
                    // Clearing playWhenReady at the end resets the icon to play and lets polling
                    // stop.
                    CallPlayerController.this.pause();
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // Pausing first leaves the controls in a paused state before listeners handle the
                // error.
                CallPlayerController.this.pause();
                listeners.stream().forEach(l -> l.onPlaybackError(error));
            }

            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                updatePlayPauseIcon();
                // Starts polling on play and cancels the pending run on pause.
                scheduleProgressUpdates(playWhenReady);
                if (!listeners.isEmpty()) {
                    listeners.stream().forEach(l -> l.onPlayWhenReadyChanged(playWhenReady));
                }
            }

        });
    }

    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            long currentPosition = getPlayer().getCurrentPosition();
            if (!suppressUpdates) {
                // sync is true here, so the player is not asked to seek to its own position.
                setPosition(currentPosition, true);
            }
            // The updater reschedules only while the player is playing. Once paused it stops
            // after this run.
            listeners.stream().forEach(l -> l.onPositionUpdate(currentPosition, false));
            if (getPlayer().getPlayWhenReady()) {
                scheduleProgressUpdates(true);
            }
        }
    };

    /**
     * The active player is resolved on every call, so after setMediaType all controls act on the
     * new player.
     */
    private ExoPlayer getPlayer() {
        return ExoPlayerManager.getInstance().getActivePlayer();
    }
}
