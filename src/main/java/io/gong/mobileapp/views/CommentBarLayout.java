/*
 * A comment bar under the call player that sends text when the input has text and records voice
 * when it is empty. Each text change refreshes the send button's icon. A click on the send button
 * sends the text through the StatusListener. Touches on the same button drive voice recording:
 * pressing shows the recording UI and schedules a long-press runnable, and releasing either ends
 * the recording or, if released before the long-press timeout, rejects it as too short. Focus on
 * an empty input shows the player's position as a timestamp that follows player updates.
 * setPlayerController, setCommentBarListener and setVoiceCommentRecordingListener must be called
 * before the user interacts, because the focus and touch paths call them directly.
 */
package io.gong.mobileapp.views;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.analytics2.AnalyticsManager;
import app.analytics2.CallScreenEvent;
import app.reaction.StatusListener;
import app.util.AppUtils;

import androidx.core.content.res.ResourcesCompat;

import zalreto.CallComment;

import com.google.android.exoplayer2.PlaybackException;

import io.gong.mobileapp.R;
import io.gong.mobileapp.screens.call.CallPlayerController;
import io.gong.mobileapp.screens.call.ExoPlayerManager;

public class CommentBarLayout extends LinearLayout {
    private CommentEditText commentInput;
    private ImageView sendButton;
    private ImageView visibilityButton;
    private ImageView recordingImage;
    private TextView timestampView;
    /**
     * Decides whether starting an edit shows the timestamp. Editing existing text, replying and
     * recording clear it; resetCommentInput and stopRecording set it again.
     */
    private boolean timestampVisible = true;
    /**
     * Set by hideKeyboard and cleared the first time consumeInputHideRequest reads it. This lets a
     * caller tell a requested hide from any other loss of focus.
     */
    private boolean inputHideRequested;
    private LinearLayout recordingLayout;
    /**
     * Posts the long-press runnable with a delay. The touch handler removes it on release or
     * cancel.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final InputMethodManager inputMethodManager;
    private Chronometer recordingTimer;
    private CallPlayerController playerController;
    private StatusListener commentBarListener;
    private CommentEditingListener commentEditingListener;
    private VoiceRecordingListener voiceRecordingListener;
    /**
     * Becomes true only once the long-press runnable has run. This tells a held press apart from a
     * short tap on release.
     */
    private boolean recording;

    public CommentBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        initViews();
    }

    private enum CommentMode {
        TEXT, VOICE
    }

    public interface CommentEditingListener {
        void onCommentEditStart();
    }

    public static interface VoiceRecordingListener {
        void onRecordingFinished();
        void onRecordingCancelled();
        void onVisibilityToggled();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        View v = inflate(getContext(), R.layout.fragment_call_comment_bar, this);
        commentInput = v.findViewById(R.id.edit_text_comment_bar_input);
        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Mode and icon both depend on whether the input is empty, so the icon is
                // refreshed on every change.
                refreshSendButtonStatic(CommentBarLayout.this);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        commentInput.setOnFocusChangeListener((view, hasFocus) -> onInputFocusChanged(view, hasFocus));
        //scroll the text programmatically + if user touch and move the text we allow him also scroll the same view again
        commentInput.setMovementMethod(new ScrollingMovementMethod());
        sendButton = v.findViewById(R.id.comment_bar_send_button_image_view);
        sendButton.setOnClickListener((view) -> onSendClicked(view));
        Runnable longPressRunnable = () -> CommentBarLayout.this.onLongPressStart();
        // Both listeners share one runnable instance, so that removeCallbacks cancels exactly the
        // delayed call that was posted.
        sendButton.setOnTouchListener((view, motionEvent) -> CommentBarLayout.this.onSendTouch(longPressRunnable, view, motionEvent));
        recordingLayout = v.findViewById(R.id.comment_bar_recording_timer_layout);
        recordingTimer = recordingLayout.findViewById(R.id.chronometer_comment_bar_recording_timer);
        recordingImage = recordingLayout.findViewById(R.id.image_view_comment_bar_recording_image);
        visibilityButton = v.findViewById(R.id.image_view_comment_visibility);
        visibilityButton.setOnClickListener((view) -> CommentBarLayout.this.onVisibilityClicked(view));
        timestampView = v.findViewById(R.id.text_view_comment_timestamp);
    }

    private void onInputFocusChanged(View v, boolean hasFocus) {
        // Editing starts only when focus is gained on an empty input. Losing focus, or gaining it
        // with text present, restores the hint and hides the timestamp.
        if (hasFocus && TextUtils.isEmpty(commentInput.getText())) {
            onEditingStarted();
        } else {
            commentInput.setHint(R.string.comment_bar_ready_hint);
            timestampView.setVisibility(GONE);
        }
    }

    private void onSendClicked(View v) {
        String value = commentInput.getCommentWithMentions().trim();
        // A click with an empty input does nothing here, because the touch handler deals with
        // voice.
        if (commentBarListener != null && getCommentBarMode().equals(CommentMode.TEXT)) {
            commentBarListener.onSendText(value);
        }
    }

    private void onLongPressStart() {
        // Runs after the long-press timeout while the finger is still down. Only then is the
        // listener told to start the actual recording.
        recording = true;
        commentBarListener.onVoiceRecordingStarted();
    }

    private boolean onSendTouch(Runnable longPressStartRunnable, View v, MotionEvent m) {
        // When the bar is not clickable, the recording logic is skipped and the event gets the
        // button's default handling.
        if (!isClickable()) {
            return v.onTouchEvent(m);
        }
        if (m.getAction() == MotionEvent.ACTION_DOWN) {
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            if (getCommentBarMode() == CommentMode.VOICE) {
                if (hasAudioPermission()) {
                    // Shows the recording UI at once on press. The recording itself waits for the
                    // delayed runnable.
                    startRecording();
                    handler.postDelayed(longPressStartRunnable, ViewConfiguration.getLongPressTimeout());
                } else {
                    voiceRecordingListener.onRecordingCancelled();
                }
            }
        }
        if (m.getAction() == MotionEvent.ACTION_UP) {
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            if (getCommentBarMode().equals(CommentMode.VOICE) && hasAudioPermission()) {
                // Releasing after the long press finishes and submits the recording. Releasing
                // earlier cancels the pending runnable, restores the UI and shows a "too short"
                // message, and the listener was never told a recording started.
                if (recording) {
                    handler.removeCallbacks(longPressStartRunnable);
                    stopRecording();
                    commentBarListener.onVoiceRecordingStopped();
                    voiceRecordingListener.onRecordingFinished();
                    recording = false;
                } else {
                    AnalyticsManager.getInstance().trackEvent(CallScreenEvent.CALL_VOICE_COMMENT_CLICKED_TOO_SHORT);
                    handler.removeCallbacks(longPressStartRunnable);
                    stopRecording();
                    Toast.makeText(getContext(), R.string.comment_voice_recording_too_short, Toast.LENGTH_SHORT).show();
                }
            }
        }
        if (m.getAction() == MotionEvent.ACTION_CANCEL) {
            // A cancelled gesture ends the recording without sending it.
            if (getCommentBarMode().equals(CommentMode.VOICE) && hasAudioPermission()) {
                handler.removeCallbacks(longPressStartRunnable);
                stopRecording();
                // onVoiceRecordingStopped is called only if the long press was reached.
                // voiceRecordingListener gets no call here.
                if (recording) {
                    commentBarListener.onVoiceRecordingStopped();
                    recording = false;
                }
            }
        }
        // Passing the event on to the button keeps the normal click handling, so onSendClicked
        // still fires on release.
        return v.onTouchEvent(m);
    }

    private void updateSendButtonIcon() {
        // An empty input shows the record icon; any text shows the send icon. This matches
        // getCommentBarMode.
        int iconId = commentInput.isTextEmpty() ? R.drawable.comment_record_voice_button : R.drawable.comment_send_text_button;
        sendButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), iconId, null));
    }

    private void onEditingStarted() {
        CommentEditingListener listener = this.commentEditingListener;
        if (listener != null) {
            listener.onCommentEditStart();
        }
        // Needs playerController to be set, because the timestamp is taken from the current
        // playback position.
        showElapsedTime(playerController.getPosition());
        if (timestampVisible) {
            timestampView.setVisibility(VISIBLE);
            // The hint is cleared so it does not overlap the timestamp.
            commentInput.setHint(null);
        }
    }

    public void startTextComment(String initialText, CallComment.CommentVisibility comment_visibility) {
        // Editing an existing comment or reply never shows a timestamp, even when the input is
        // later focused while empty.
        timestampVisible = false;
        commentInput.setCommentWithMentions(initialText);
        setCurrentCommentVisibilityButtonIcon(comment_visibility);
        inputMethodManager.showSoftInput(commentInput, InputMethodManager.SHOW_IMPLICIT);
        timestampView.setVisibility(GONE);
    }

    public void startEmptyComment() {
        timestampVisible = false;
        commentInput.showReplyHint();
        inputMethodManager.showSoftInput(commentInput, InputMethodManager.SHOW_IMPLICIT);
        visibilityButton.setVisibility(GONE);
        timestampView.setVisibility(GONE);
    }

    public void hideKeyboard(boolean hideRequested) {
        // The flag is set before the keyboard is hidden and focus is cleared, so the focus change
        // that follows can already read it through consumeInputHideRequest.
        inputHideRequested = hideRequested;
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
        commentInput.clearFocus();
    }

    public void resetCommentInput() {
        commentInput.showCommentHint();
        visibilityButton.setVisibility(VISIBLE);
        updateSendButtonIcon();
        // Sets the flag again so the next new comment shows the timestamp.
        timestampVisible = true;
    }

    public void setCommentBarListener(StatusListener listener) {
        this.commentBarListener = listener;
        commentInput.setCommentBarListener(commentBarListener);
    }

    public void setCurrentCommentVisibilityButtonIcon(CallComment.CommentVisibility visibility) {
        // Null hides the button. Other values only change the icon and do not make a hidden button
        // visible; resetCommentInput does that.
        if (visibility == null) {
            visibilityButton.setVisibility(GONE);
            return;
        }
        switch (visibility) {
            case PUBLIC:
                visibilityButton.setImageResource(R.drawable.comment_company_visibility);
                break;
            case OPT_IN_USERS:
                visibilityButton.setImageResource(R.drawable.comment_owner_visibility);
                break;
            case PRIVATE:
                visibilityButton.setImageResource(R.drawable.comment_only_me_visibility);
                break;
        }
    }

    public void setPlayerController(CallPlayerController playerController) {
        this.playerController = playerController;
        playerController.addListener(new CallPlayerController.PlayerListener() {
            @Override
            public void onPlayWhenReadyChanged(boolean playing) {
            }

            @Override
            public void onPositionUpdate(long positionMillis, boolean fromUser) {
                // Position updates keep the timestamp text current even while the view is hidden,
                // so it is already correct when shown.
                CommentBarLayout.updateElapsedStatic(CommentBarLayout.this, positionMillis);
            }

            @Override
            public void onMediaTypeChanged(ExoPlayerManager.PlayerType type) {
            }

            @Override
            public void onPlaybackError(PlaybackException error) {
            }
        });
    }

    /**
     * Reads and clears in one call. A second call returns false until hideKeyboard is called
     * again.
     */
    public boolean consumeInputHideRequest() {
        boolean hideRequested = inputHideRequested;
        inputHideRequested = false;
        return hideRequested;
    }

    public void startRecording() {
        timestampView.setVisibility(GONE);
        // Enlarges the send button 2.5 times over 200ms while recording. stopRecording shrinks it
        // back with the opposite scale.
        AppUtils.scaleView(sendButton, 1.0f, 2.5f, 200L);
        recordingLayout.setVisibility(VISIBLE);
        commentInput.setVisibility(GONE);
        // Setting the base to now starts the timer from zero. getElapsedRecordingTimeInSeconds
        // measures from the same base.
        recordingTimer.setBase(SystemClock.elapsedRealtime());
        recordingTimer.start();
        Animation animation = AppUtils.createBlinkAnimation(500);
        recordingImage.startAnimation(animation);
        // Cleared before onEditingStarted, so the editing listener is told but the timestamp stays
        // hidden during recording.
        timestampVisible = false;
        onEditingStarted();
    }

    public void stopRecording() {
        timestampVisible = true;
        AppUtils.scaleView(sendButton, 2.5f, 1.0f, 200L);
        recordingLayout.setVisibility(GONE);
        commentInput.setVisibility(VISIBLE);
        recordingTimer.stop();
        recordingImage.clearAnimation();
    }

    static void refreshSendButtonStatic(CommentBarLayout self) {
        self.updateSendButtonIcon();
    }

    static void updateElapsedStatic(CommentBarLayout self, long positionMillis) {
        self.showElapsedTime(positionMillis);
    }

    private CommentMode getCommentBarMode() {
        // The mode is derived from the input each time instead of being stored, so typing or
        // clearing text switches it at once.
        return commentInput.isTextEmpty() ? CommentMode.VOICE : CommentMode.TEXT;
    }

    private boolean hasAudioPermission() {
        return AppUtils.hasPermission(getContext(), Manifest.permission.RECORD_AUDIO);
    }

    private void onVisibilityClicked(View v) {
        voiceRecordingListener.onVisibilityToggled();
    }

    private void showElapsedTime(long offsetMillis) {
        String elapsedTime = AppUtils.formatElapsedTime(offsetMillis);
        timestampView.setText(elapsedTime);
    }

    public int getElapsedRecordingTimeInSeconds() {
        // Integer division truncates, so 2999ms gives 2 seconds. The value is measured from the
        // chronometer's base at the moment of the call.
        return ((int) (SystemClock.elapsedRealtime() - recordingTimer.getBase())) / 1000;
    }

    public boolean hasPendingComment() {
        return commentInput.hasText();
    }

    public void setCommentEditingListener(CommentEditingListener editingListener) {
        commentEditingListener = editingListener;
    }

    public void setVoiceCommentRecordingListener(VoiceRecordingListener listener) {
        voiceRecordingListener = listener;
    }
}
