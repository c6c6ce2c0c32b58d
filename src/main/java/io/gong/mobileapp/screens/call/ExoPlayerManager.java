package io.gong.mobileapp.screens.call;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.audio.DefaultAudioSink;
import com.google.android.exoplayer2.audio.TeeAudioProcessor;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;

import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.Map;

import app.server.api.ServerApi;
import app.styleable.Broadcasts;
import app.util.AppLog;
import playback.PlayLog;

/**
 * Holds the app's two call players, one for audio and one for video, and which of them is active.
 * The call screen, the background service and the notification all drive the active player. A
 * player is built on first use, so release() leaves the manager ready for the next call.
 *
 * While a play log is open (startPlayLog), the spans of the call the active player plays are
 * collected and reported to the server when the log ends: on release or when another call's log
 * starts.
 */
public class ExoPlayerManager {

    public enum PlayerType {
        AUDIO,
        VIDEO
    }

    private static ExoPlayerManager instance;

    private final Context context;
    private final Map<PlayerType, ExoPlayer> players = new EnumMap<>(PlayerType.class);
    // The media each player was last given, so loading the same call again keeps its position.
    private final Map<PlayerType, String> loadedMedia = new EnumMap<>(PlayerType.class);
    private PlayerType playerType = PlayerType.AUDIO;
    @Nullable
    private Player.Listener playerListener;
    // Set from the main thread, read on the playback thread by the audio player's tee.
    @Nullable
    private volatile TeeAudioProcessor.AudioBufferSink audioSinkListener;
    @Nullable
    private PlayLog playLog;
    // Where the span being played started, in ms of the call; C.TIME_UNSET while nothing plays.
    private long playedFromMs = C.TIME_UNSET;

    private ExoPlayerManager(Context context) {
        this.context = context;
    }

    /**
     * Makes the shared manager on first call; later calls keep the existing one.
     */
    public static synchronized void init(@NonNull Context context) {
        if (instance == null) {
            instance = new ExoPlayerManager(context.getApplicationContext());
        }
    }

    public static ExoPlayerManager getInstance() {
        return instance;
    }

    public PlayerType getPlayerType() {
        return playerType;
    }

    public ExoPlayer getActivePlayer() {
        return getPlayer(playerType);
    }

    public ExoPlayer getPlayer(@NonNull PlayerType type) {
        ExoPlayer player = players.get(type);
        if (player == null) {
            // Only the audio player feeds its decoded samples to the visualizer.
            DefaultRenderersFactory renderersFactory = type == PlayerType.AUDIO
                    ? new TeeRenderersFactory(context)
                    : new DefaultRenderersFactory(context);
            player = new ExoPlayer.Builder(context, renderersFactory).build();
            player.addListener(new PlayerEvents(type, player));
            players.put(type, player);
        }
        return player;
    }

    /**
     * Loads a URL or a local file path into the player of the given type and prepares it; playback
     * starts only when the player is told to play. An empty address loads nothing, and the address
     * the player already holds is not loaded again.
     */
    public void play(@NonNull PlayerType type, @Nullable String urlOrPath) {
        if (TextUtils.isEmpty(urlOrPath)) {
            AppLog.debug("No media for the " + type + " player");
            return;
        }
        if (urlOrPath.equals(loadedMedia.get(type))) {
            return;
        }
        ExoPlayer player = getPlayer(type);
        player.setMediaSource(createMediaSource(context, Uri.parse(urlOrPath)));
        player.prepare();
        loadedMedia.put(type, urlOrPath);
    }

    /**
     * Makes the other player active. It takes over the position, speed and play state of the one
     * it replaces, which is paused.
     */
    public void switchPlayer(@NonNull PlayerType type) {
        if (type == playerType) {
            return;
        }
        ExoPlayer from = getActivePlayer();
        ExoPlayer to = getPlayer(type);
        boolean playWhenReady = from.getPlayWhenReady();
        long position = from.getCurrentPosition();
        endPlayedSpan(position);
        from.setPlayWhenReady(false);
        playerType = type;
        to.setPlaybackParameters(from.getPlaybackParameters());
        to.seekTo(position);
        to.setPlayWhenReady(playWhenReady);
        AppLog.debug("Switched to the " + type + " player at " + position + " ms");
    }

    /**
     * The listener hears the active player only; a new listener replaces the previous one.
     */
    public void setPlayerListener(@Nullable Player.Listener listener) {
        playerListener = listener;
    }

    /**
     * Receives the audio player's decoded samples (on the playback thread).
     */
    public void setAudioSinkListener(@Nullable TeeAudioProcessor.AudioBufferSink listener) {
        audioSinkListener = listener;
    }

    /**
     * Opens the play log of a call. The log already open for the same call stays open; another
     * call's log is ended and reported first.
     */
    public void startPlayLog(long callId) {
        if (playLog != null && playLog.getCallId() == callId) {
            return;
        }
        endPlayLog();
        playLog = new PlayLog(callId, System.currentTimeMillis());
        ExoPlayer player = getActivePlayer();
        playedFromMs = player.isPlaying() ? player.getCurrentPosition() : C.TIME_UNSET;
    }

    /**
     * Ends the play log and releases both players. The listeners set by the screen are dropped
     * with them.
     */
    public void release() {
        endPlayLog();
        for (ExoPlayer player : players.values()) {
            player.release();
        }
        players.clear();
        loadedMedia.clear();
        playerType = PlayerType.AUDIO;
        playerListener = null;
        audioSinkListener = null;
    }

    public static void logPlaybackError(@NonNull ExoPlaybackException error) {
        AppLog.logException(new RuntimeException("Playback failed (" + typeName(error.type) + ", "
                + error.getErrorCodeName() + ")", error));
    }

    /**
     * A progressive source for a URL or, for an address without a scheme, a local file.
     */
    public static MediaSource createMediaSource(@NonNull Context context, @NonNull Uri uri) {
        return new ProgressiveMediaSource.Factory(new DefaultDataSource.Factory(context))
                .createMediaSource(MediaItem.fromUri(uri));
    }

    private static String typeName(int type) {
        switch (type) {
            case ExoPlaybackException.TYPE_SOURCE:
                return "source";
            case ExoPlaybackException.TYPE_RENDERER:
                return "renderer";
            case ExoPlaybackException.TYPE_REMOTE:
                return "remote";
            default:
                return "unexpected";
        }
    }

    private void endPlayLog() {
        if (playLog == null) {
            return;
        }
        if (players.containsKey(playerType)) {
            endPlayedSpan(getActivePlayer().getCurrentPosition());
        }
        if (!playLog.isEmpty()) {
            AppLog.debug("Reporting play log of call " + playLog.getCallId() + ": "
                    + playLog.getPlayedSegments().size() + " segments");
            ServerApi.getInstance().reportPlayLog(playLog);
            // The lists that show the call mark it as listened.
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                    new Intent(Broadcasts.ACTION_CALL_UPDATED).putExtra(Broadcasts.EXTRA_CALL_ID, playLog.getCallId()));
        }
        playLog = null;
        playedFromMs = C.TIME_UNSET;
    }

    private void endPlayedSpan(long positionMs) {
        if (playLog != null && playedFromMs != C.TIME_UNSET) {
            playLog.addPlayedSegment(playedFromMs / 1000f, positionMs / 1000f);
        }
        playedFromMs = C.TIME_UNSET;
    }

    /**
     * Keeps the play log and passes the active player's events on to the screen's listener.
     */
    private class PlayerEvents implements Player.Listener {
        private final PlayerType type;
        private final ExoPlayer player;

        PlayerEvents(PlayerType type, ExoPlayer player) {
            this.type = type;
            this.player = player;
        }

        private boolean isActive() {
            return type == playerType;
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            if (!isActive()) {
                return;
            }
            if (isPlaying) {
                playedFromMs = player.getCurrentPosition();
            } else {
                endPlayedSpan(player.getCurrentPosition());
            }
            if (playerListener != null) {
                playerListener.onIsPlayingChanged(isPlaying);
            }
        }

        @Override
        public void onPositionDiscontinuity(@NonNull Player.PositionInfo oldPosition,
                                            @NonNull Player.PositionInfo newPosition, int reason) {
            if (!isActive()) {
                return;
            }
            // A seek while playing ends the span played so far and starts a new one.
            if (playedFromMs != C.TIME_UNSET) {
                endPlayedSpan(oldPosition.positionMs);
                playedFromMs = newPosition.positionMs;
            }
            if (playerListener != null) {
                playerListener.onPositionDiscontinuity(oldPosition, newPosition, reason);
            }
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            if (isActive() && playerListener != null) {
                playerListener.onPlaybackStateChanged(playbackState);
            }
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            if (isActive() && playerListener != null) {
                playerListener.onPlayWhenReadyChanged(playWhenReady, reason);
            }
        }

        @Override
        public void onPlayerError(@NonNull PlaybackException error) {
            if (isActive() && playerListener != null) {
                playerListener.onPlayerError(error);
            }
        }
    }

    /**
     * Renderers whose audio output also passes each decoded buffer to the audio sink listener.
     */
    private class TeeRenderersFactory extends DefaultRenderersFactory {
        TeeRenderersFactory(Context context) {
            super(context);
        }

        @Override
        protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput,
                                           boolean enableAudioTrackPlaybackParams, boolean enableOffload) {
            TeeAudioProcessor tee = new TeeAudioProcessor(new TeeAudioProcessor.AudioBufferSink() {
                @Override
                public void flush(int sampleRateHz, int channelCount, int encoding) {
                    TeeAudioProcessor.AudioBufferSink listener = audioSinkListener;
                    if (listener != null) {
                        listener.flush(sampleRateHz, channelCount, encoding);
                    }
                }

                @Override
                public void handleBuffer(ByteBuffer buffer) {
                    TeeAudioProcessor.AudioBufferSink listener = audioSinkListener;
                    if (listener != null) {
                        listener.handleBuffer(buffer);
                    }
                }
            });
            return new DefaultAudioSink.Builder(context)
                    .setEnableFloatOutput(enableFloatOutput)
                    .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                    .setAudioProcessors(new AudioProcessor[]{tee})
                    .build();
        }
    }
}
