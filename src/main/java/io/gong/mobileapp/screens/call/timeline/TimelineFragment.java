/*
 * Hosts the call timeline screen: a scrolling speakers timeline, an audio visualizer, a video
 * surface with its buttons, and an info pane. onViewCreated subscribes to the activity's call
 * details. Each emission goes through onCallDetailsChanged to showCallDetails, and is deferred
 * with post while the timeline's parent is not yet laid out. showCallDetails fills the views,
 * connects timeline scrolling to the activity's player controller, installs the audio tap that
 * feeds the visualizer, and finally attaches one player listener. That listener keeps the views in
 * step with play state, media type, errors and position. All of these paths read the view fields
 * set in onCreateView.
 */
package io.gong.mobileapp.screens.call.timeline;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import app.util.AppLog;
import app.util.AppUtils;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.audio.TeeAudioProcessor;

import io.gong.mobileapp.R;
import io.gong.mobileapp.screens.call.CallPlayerController;
import io.gong.mobileapp.screens.call.CallScreenActivity;
import io.gong.mobileapp.screens.call.ExoPlayerManager;
import io.gong.mobileapp.screens.call.ExoPlayerManager.PlayerType;
import io.gong.mobileapp.views.audiovisualizer.AudioVisualizerView;

import app.analytics2.AnalyticsManager;
import app.analytics2.CallPlayerProperty;
import app.analytics2.CallScreenEvent;

import zalreto.CallDetails;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class TimelineFragment extends Fragment {

    private ContentLoadingProgressBar loadingProgressBar;

    private CallInfoPane audioController;

    private AudioVisualizerView audioVisualizer;

    private SurfaceView videoSurface;
    private ImageView videoCloseButton;
    private ImageView videoFullscreenButton;
    private Button videoShowButton;

    private SpeakersTimelineLayout speakersTimeline;
    private View timelineVerticalLine;

    private View rootView;

    private CallPlayerController.PlayerListener playerListener;
    private CallPlayerController listenedPlayer;

    /**
     * Static, so every instance shares them. onCreateView refreshes them and updateVideoSurface
     * reads them.
     */
    private static int grayColor;
    private static int blackColor;

    public static TimelineFragment newInstance() {
        TimelineFragment fragment = new TimelineFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance, together with playerListener and listenedPlayer, survives
        // configuration changes such as rotation. The view is still recreated each time.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_call_timeline, container, false);
        grayColor = ResourcesCompat.getColor(rootView.getResources(), R.color.gong_gray_10, null);
        blackColor = ResourcesCompat.getColor(rootView.getResources(), R.color.black, null);

        loadingProgressBar = rootView.findViewById(R.id.timeline_loading_progress_bar);
        // CallInfoPane receives the fragment and the root view, and is recreated with every view.
        audioController = new CallInfoPane(this, rootView);

        audioVisualizer = rootView.findViewById(R.id.audio_bar_visualizer);

        videoSurface = rootView.findViewById(R.id.surface_view_video_view);
        videoCloseButton = rootView.findViewById(R.id.image_view_video_close);
        videoFullscreenButton = rootView.findViewById(R.id.image_view_video_fullscreen);

        videoShowButton = rootView.findViewById(R.id.button_video_show);

        speakersTimeline = rootView.findViewById(R.id.timeline_linear_layout);
        timelineVerticalLine = rootView.findViewById(R.id.timeline_vertical_line);

        return rootView;
    }

    /**
     * Called from showCallDetails. The listener is created once and added once per player
     * controller, so repeated arrivals of call details do not add more listeners.
     */
    private void setupPlayerListener() {
        CallPlayerController player = ((CallScreenActivity) getActivity()).getPlayerController();
        if (playerListener == null) {
            playerListener = new CallPlayerController.PlayerListener() {
            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady) {
                // Applies only in audio mode: the info pane shows while paused and the visualizer
                // shows while playing.
                if (ExoPlayerManager.getInstance().getPlayerType() == PlayerType.AUDIO) {
                    getAudioController(TimelineFragment.this).setPaneVisible(!playWhenReady, true);
                    getAudioVisualizer(TimelineFragment.this).setVisibility(playWhenReady ? View.VISIBLE : View.INVISIBLE);
                }
            }

            @Override
            public void onMediaTypeChanged(PlayerType playerType) {
                AppLog.debug("Changed player type to = " + playerType);
                // Read before the views change, so that the pane below is shown instantly only
                // when switching to audio while playback is paused.
                boolean isPlayingMedia = ((CallScreenActivity) getActivity()).getPlayerController().isPlaying();
                applyVideoSurface(TimelineFragment.this, playerType == PlayerType.VIDEO);

                getAudioVisualizer(TimelineFragment.this).setVisibility(playerType == PlayerType.AUDIO ? View.VISIBLE : View.GONE);

                // The video buttons appear in video mode only if they are still enabled.
                // configureAudioSink disables them for calls without video, so they stay hidden
                // for those calls.
                getVideoCloseButton(TimelineFragment.this).setVisibility(playerType == PlayerType.VIDEO && getVideoCloseButton(TimelineFragment.this).isEnabled() ? View.VISIBLE : View.GONE);
                getVideoFullscreenButton(TimelineFragment.this).setVisibility(playerType == PlayerType.VIDEO && getVideoFullscreenButton(TimelineFragment.this).isEnabled() ? View.VISIBLE : View.GONE);

                // The show-video button is the audio-mode counterpart and uses the same enabled
                // check.
                getVideoShowButton(TimelineFragment.this).setVisibility(playerType == PlayerType.AUDIO && getVideoShowButton(TimelineFragment.this).isEnabled() ? View.VISIBLE : View.GONE);

                getAudioController(TimelineFragment.this).setPaneVisibleInstant(playerType == PlayerType.AUDIO && !isPlayingMedia);
                getAudioController(TimelineFragment.this).setHeaderVisible(playerType == PlayerType.AUDIO);
            }

            @Override
            public void onPlaybackError(PlaybackException playbackException) {
                // Only ExoPlayer's own exceptions are handled; other PlaybackException types are
                // ignored.
                if (playbackException instanceof ExoPlaybackException) {
                    ExoPlaybackException error = (ExoPlaybackException)playbackException;
                    ExoPlayerManager.logPlaybackError(error);
                    Context context = getContext();
                    // getContext is null once the fragment is detached, and then no toast is
                    // shown.
                    if (context != null) {
                        // A parser failure in the media source gets the bad-format message and is
                        // logged. Every other error is reported as a network error.
                        if (error.type == ExoPlaybackException.TYPE_SOURCE && error.getSourceException() instanceof ParserException) {
                            Toast.makeText(context, R.string.bad_media_format, Toast.LENGTH_LONG).show();
                            AppLog.logException(error.getSourceException());
                        }
                        else {
                            AppUtils.showNetworkErrorToast(context);
                        }
                    }
                }
            }

            @Override
            public void onPositionUpdate(long positionMs, boolean fromUser) {
                // Moves the timeline to follow playback.
                getSpeakersTimeline(TimelineFragment.this).setTimelinePosition(positionMs);
            }
            };
        }
        // Comparing with the last controller lets a new controller, for example from a recreated
        // activity, receive the same listener. Repeated calls with the same controller add
        // nothing.
        if (player != listenedPlayer) {
            player.addListener(playerListener);
            listenedPlayer = player;
        }

        // A non-zero position, such as when the screen returns to a call already in progress, is
        // applied through post. It therefore runs on a later main-thread pass rather than inside
        // showCallDetails.
        if (player.getPosition() != 0) {
            rootView.post(() -> setTimelinePositionFromPlayer(player));
        }
    }

    private void setTimelinePositionFromPlayer(CallPlayerController player) {
        speakersTimeline.setTimelinePosition(player.getPosition());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Observed with the view's lifecycle owner, so the observer goes away with the view and a
        // recreated view registers a new one. LiveData hands the current value to each new active
        // observer.
        Observer<CallDetails> observer = callDetails -> {
            onCallDetailsChanged(callDetails);
        };
        ((CallScreenActivity) getActivity()).getViewModel().getCallDetails().observe(getViewLifecycleOwner(), observer);

        // The progress bar stays visible until showCallDetails hides it.
        loadingProgressBar.show();
    }

    public void setPlayerType(PlayerType playerType) {
        // getActivity is null when the fragment is detached, and then nothing happens.
        CallScreenActivity activity = (CallScreenActivity) getActivity();
        if (activity != null) {
            // Switching to video needs a network connection. When offline, a toast is shown and
            // the controller's media type is left as it is.
            if (playerType == PlayerType.VIDEO && !AppUtils.isNetworkConnected(getContext())) {
                Toast.makeText(getContext(), R.string.video_not_available_when_offline, Toast.LENGTH_LONG).show();
                return;
            }
            activity.getPlayerController().setMediaType(playerType);
        }
    }

    /**
     * Runs on every call-details emission, so it has to tolerate repeats. The views and listeners
     * are simply set again, and setupPlayerListener guards against adding its listener twice.
     */
    private void showCallDetails(CallDetails callDetails) {
        loadingProgressBar.hide();
        timelineVerticalLine.setVisibility(View.VISIBLE);

        audioController.showCallDetails(callDetails);
        speakersTimeline.setCallDetails(callDetails);

        configureAudioSink(callDetails);

        // Sets the surface for the current player type before any player callback arrives.
        updateVideoSurface(ExoPlayerManager.getInstance().getPlayerType() == PlayerType.VIDEO);

        speakersTimeline.setTimelineScrollListener(new SpeakersTimelineLayout.TimelineScrollListener() {
            @Override
            public void onScrolled(long positionMs) {
                CallScreenActivity activity = (CallScreenActivity) getActivity();
                if (activity != null) {
                    // Suppression is turned on before the position moves and stays on through the
                    // whole drag, until onScrollEnded clears it.
                    activity.getPlayerController().setSuppressUpdates(true);
                    activity.getPlayerController().setPosition(positionMs, true);
                }
            }

            @Override
            public void onScrollEnded(long positionMs) {
                CallScreenActivity activity = (CallScreenActivity) getActivity();
                if (activity != null) {
                    AnalyticsManager.getInstance().trackEventWithTwoParams(CallScreenEvent.CALL_NAVIGATION,
                            CallPlayerProperty.NAVIGATION_TYPE, CallPlayerProperty.TIMELINE_SCROLL,
                            CallPlayerProperty.CALL_ID, activity.getCallId());

                    AppLog.debug("onTimelinePositionChanged: " + AppUtils.formatElapsedTime(positionMs));
                    // Suppression is lifted before seekTo, which is the only seek in the scroll
                    // sequence; the drag itself only moved the position.
                    activity.getPlayerController().setSuppressUpdates(false);
                    activity.getPlayerController().seekTo(positionMs);
                }
            }
        });

        videoCloseButton.setOnClickListener(v -> onVideoCloseClicked(v));
        videoFullscreenButton.setOnClickListener(v -> onVideoFullscreenClicked(v));
        videoShowButton.setOnClickListener(v -> onVideoShowClicked(v));

        // Re-sends the current type to the controller. For video while offline, this shows the
        // offline toast and changes nothing.
        setPlayerType(ExoPlayerManager.getInstance().getPlayerType());

        // Kept last, after the views and the current type are set up, so listener callbacks act on
        // a configured screen.
        setupPlayerListener();
    }

    private void showCallDetailsNow(CallDetails callDetails) {
        showCallDetails(callDetails);
    }

    /**
     * Sets the video buttons for the call type and handles calls that have no audio or cannot be
     * played offline. It also installs the audio tap that feeds the visualizer.
     */
    private void configureAudioSink(CallDetails callDetails) {
        if (callDetails.isVideoCall()) {
            videoShowButton.setVisibility(View.VISIBLE);
        }
        else { // no video
            videoShowButton.setVisibility(View.GONE);
            // Disabling matters as much as hiding. onMediaTypeChanged shows these buttons only
            // when they are enabled, so setEnabled(false) keeps them hidden through later type
            // changes.
            videoShowButton.setEnabled(false);

            videoCloseButton.setVisibility(View.GONE);
            videoCloseButton.setEnabled(false);

            videoFullscreenButton.setVisibility(View.GONE);
            videoFullscreenButton.setEnabled(false);

            // With no audio URL, the visualizer, the video buttons, the info pane and its header
            // are hidden, and a toast explains why.
            if (TextUtils.isEmpty(callDetails.getAudioUrl())) {
                audioVisualizer.setVisibility(View.GONE);
                videoCloseButton.setVisibility(View.GONE);
                videoShowButton.setVisibility(View.GONE);
                videoFullscreenButton.setVisibility(View.GONE);
                videoFullscreenButton.setVisibility(View.GONE);
                audioController.setPaneVisibleInstant(false);
                audioController.setHeaderVisible(false);
                Toast.makeText(getContext(), R.string.no_audio_format_available, Toast.LENGTH_LONG).show();
            }
        }

        // When offline with no downloaded audio, the call cannot be played, so a toast is shown
        // and the activity is finished.
        if (!AppUtils.isNetworkConnected(getContext()) && !callDetails.isAudioDownloaded(getContext())) {
            Toast.makeText(getContext(), R.string.call_not_available_offline, Toast.LENGTH_LONG).show();
            getActivity().finish();
        }

        // ExoPlayerManager passes decoded audio to this sink. Frames are packed in pairs into a
        // 1152-byte buffer, and on every second frame the first 1024 bytes go to the visualizer.
        ExoPlayerManager.getInstance().setAudioSinkListener(new TeeAudioProcessor.AudioBufferSink() {
            // Number of samples taken from each frame; bufferSize holds two such frames.
            private final int frameSize = 576;
            private final int bufferSize = 2* frameSize;
            private byte[] audioBuffer = new byte[bufferSize];
            // Counts handleBuffer calls so that odd and even frames can be told apart.
            private int frame = 0;
            private void sendRawAudio(byte[] buffer) {
                audioVisualizer.setRawAudioBytes(buffer);
            }

            @Override
            public void handleBuffer(ByteBuffer buffer) {
                frame++;
                // odd frames fill the first half of the buffer, even frames the second half and then send it
                boolean evenFrame = (frame%2 == 0);
                // Samples are read as little-endian 16-bit values. The first short view only sizes
                // the array and the second one fills it.
                short[] shortBuffer = new short[buffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().remaining()];
                ShortBuffer shortBuffer2 = buffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
                shortBuffer2.get(shortBuffer);
                // Odd frames write bytes 0 to 575 and even frames write bytes 576 to 1151. Samples
                // past 576 in one buffer are dropped.
                int offset = (evenFrame) ? frameSize : 0;
                // Worked values for the mapping below: -32768 gives 0 - 128 = -128; 0 gives
                // 32768*255/65535 = 127, minus 128 = -1; 32767 gives 255 - 128 = 127.
                for (int i = 0; i < shortBuffer.length && offset < audioBuffer.length; ++i, ++offset) {
                    // maps 16-bit PCM samples to signed bytes for the visualizer
                    audioBuffer[offset] = (byte)((shortBuffer[i] - Short.MIN_VALUE) * 255/(65535) - 128);
                }

                if (evenFrame) {
                    // A new array for each post gives the visualizer a snapshot. The next frames
                    // overwrite audioBuffer, possibly before the posted runnable has run.
                    byte[] bytes = new byte[1024];
                    System.arraycopy(audioBuffer, 0, bytes, 0, 1024);
                    Handler handler = audioVisualizer.getHandler();
                    // getHandler is null while the visualizer is not attached to a window, and
                    // that frame is then skipped.
                    if (handler != null) {
                        handler.post(() -> sendRawAudio(bytes));
                    }
                }
            }

            @Override
            public void flush(int sampleRateHz, int channelCount, int encoding) {
                // Only logs the stream format; handleBuffer reads 16-bit samples whatever format
                // is reported here.
                AppLog.debug("sampleRateHz = " + sampleRateHz + ", channelCount = " + channelCount + ", encoding = " + encoding);
            }
        });
    }

    private void onVideoCloseClicked(View view) {
        AnalyticsManager.getInstance().trackEventWithTwoParams(CallScreenEvent.CALL_VIDEO_MODE_CHANGED,
                CallPlayerProperty.VIDEO_MODE, CallPlayerProperty.OFF,
                CallPlayerProperty.CALL_ID, ((CallScreenActivity) getActivity()).getCallId());

        // Leaving video lets the screen turn off again; onVideoShowClicked is where this flag is
        // set.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setPlayerType(PlayerType.AUDIO);
    }

    private void onVideoFullscreenClicked(View view) {
        AnalyticsManager.getInstance().trackEventWithTwoParams(CallScreenEvent.CALL_VIDEO_MODE_CHANGED,
                CallPlayerProperty.VIDEO_MODE, CallPlayerProperty.FULLSCREEN,
                CallPlayerProperty.CALL_ID, ((CallScreenActivity) getActivity()).getCallId());

        // Hides the timeline and requests landscape. Nothing in this class shows the timeline
        // again except setTimelineVisible(true).
        setTimelineVisible(false);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    private void onVideoShowClicked(View view) {
        AnalyticsManager.getInstance().trackEventWithTwoParams(CallScreenEvent.CALL_VIDEO_MODE_CHANGED,
                CallPlayerProperty.VIDEO_MODE, CallPlayerProperty.ON,
                CallPlayerProperty.CALL_ID, ((CallScreenActivity) getActivity()).getCallId());

        // Keeps the screen on while video is shown.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setPlayerType(PlayerType.VIDEO);
    }

    private void onCallDetailsChanged(CallDetails callDetails) {
        AppLog.debug("Got CallDetails in timeline fragment's observer: status = " + callDetails.getStatus());
        // Details are applied right away only once the timeline's parent has been laid out.
        // Otherwise they are posted to run on a later main-thread pass.
        if (ViewCompat.isLaidOut((ViewGroup)speakersTimeline.getParent())) {
            showCallDetails(callDetails);
        }
        else { // not laid out yet, show the details on the next pass
            rootView.post(() -> showCallDetailsNow(callDetails));
        }
    }

    public SurfaceView getVideoSurface() {
        return videoSurface;
    }

    public void setTimelineVisible(boolean visible) {
        speakersTimeline.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Static bridge used by the anonymous player listener.
     */
    static void applyVideoSurface(TimelineFragment timelineFragment, boolean enable) {
        timelineFragment.updateVideoSurface(enable);
    }

    private void updateVideoSurface(boolean videoEnabled) {
        SurfaceView videoSurface = getVideoSurface();

        // The video player's surface holder is set on every call, whether or not video is enabled.
        ExoPlayerManager.getInstance().getPlayer(PlayerType.VIDEO).setVideoSurfaceHolder(videoSurface.getHolder());

        ((View)videoSurface.getParent()).setBackgroundColor(videoEnabled ? blackColor : grayColor);
        // Black behind video and gray otherwise. INVISIBLE rather than GONE keeps the surface's
        // place in the layout.
        videoSurface.setVisibility(videoEnabled ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * These static getters give the anonymous listener the fragment's views through
     * TimelineFragment.this. They read the fields at call time, so they follow a recreated view.
     */
    static CallInfoPane getAudioController(TimelineFragment f) {
        return f.audioController;
    }

    static AudioVisualizerView getAudioVisualizer(TimelineFragment f) {
        return f.audioVisualizer;
    }

    static SpeakersTimelineLayout getSpeakersTimeline(TimelineFragment f) {
        return f.speakersTimeline;
    }

    static ImageView getVideoCloseButton(TimelineFragment f) {
        return f.videoCloseButton;
    }

    static ImageView getVideoFullscreenButton(TimelineFragment f) {
        return f.videoFullscreenButton;
    }

    static Button getVideoShowButton(TimelineFragment f) {
        return f.videoShowButton;
    }
}
