/*
 * Turns comment-bar input into call comments: text, voice, replies, edits, deletions and emoji
 * reactions. Each save goes through a CommentDraft whose mode (NEW, REPLY or EDIT) decides
 * visibility, timestamp, mentions and which server request runs. New comments appear at once under
 * a random local id, and a WorkManager observer later swaps in the server's copy. setCommentBar
 * and setCommentView must be called before the input callbacks, and setCall before anything is
 * sent. The player is paused while recording or on pausePlayback, and resetDraft resumes it.
 */
package io.gong.mobileapp.screens.call.comments;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Patterns;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;

import app.analytics2.AnalyticsManager;
import app.analytics2.CallPlayerProperty;
import app.analytics2.CallScreenEvent;
import app.analytics2.CommentModerationProperty;
import app.reaction.CommentEventListener;
import app.reaction.CommentListener;
import app.reaction.EmojiPickerFragment;
import app.reaction.ReactingUser;
import app.reaction.ReactionListener;
import app.reaction.StatusListener;
import app.server.api.ServerApi;
import app.util.AppLog;
import app.util.AppUtils;

import zalreto.CallComment;
import zalreto.CallCommentDraft;
import zalreto.ChangeDirection;
import zalreto.ReactionInput;

import com.google.gson.JsonSyntaxException;

import io.gong.mobileapp.AppModel;
import io.gong.mobileapp.R;
import io.gong.mobileapp.infra.scheduler.VolleyRequestWorker;
import io.gong.mobileapp.model.user.UserDetails;
import io.gong.mobileapp.screens.call.CallPlayerController;
import io.gong.mobileapp.screens.call.CallScreenActivity;
import io.gong.mobileapp.views.CommentBarLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import androidx.work.WorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

public class CallCommentPresenter implements CommentListener, StatusListener, ReactionListener {

    /**
     * Built from the application context rather than the activity. setCommentView passes the
     * comment view on to it, and setCall passes the call id.
     */
    private final VoiceCommentManager voiceRecorder;
    private final AppCompatActivity activity;
    private final CallPlayerController playerController;
    private CommentEventListener commentView;
    /**
     * True only while this class has paused the player for a recording or through pausePlayback.
     * resetDraft and onVoiceRecordingStopped resume the player and clear the flag.
     */
    private boolean pausedPlayback;
    /**
     * Null until setCall runs. onSendText sends nothing while it is null.
     */
    private Long callId;
    private CommentBarLayout commentBar;
    /**
     * Every draft starts as NEW, and resetDraft puts it back to NEW after each send or cancel.
     */
    private CommentDraft commentState = new CommentDraft.Builder(CommentDraft.Mode.NEW).build();
    /**
     * Visibility for new top-level comments. setVisibility and onEditRequested change it, but
     * resetDraft leaves it as it is.
     */
    private CallComment.CommentVisibility visibility = CallComment.CommentVisibility.PUBLIC;
    /**
     * Ids of mentioned users for top-level comments. getUserIds drops them for replies and for
     * edits of replies.
     */
    private List<String> userIds;
    private UserDetails participant;
    /**
     * Optional. Told true or false when a text or voice upload finishes, but not when a delete
     * finishes.
     */
    private CommentSaveListener saveListener;

    public CallCommentPresenter(AppCompatActivity activity, CallPlayerController playerController) {
        this.activity = activity;
        this.playerController = playerController;
        voiceRecorder = new VoiceCommentManager(activity.getApplicationContext());
    }

    void setCommentView(CommentEventListener commentView) {
        this.commentView = commentView;
        voiceRecorder.setController(commentView);
    }

    /**
     * Calls commentBar.setClickable, so setCommentBar must already have been called or this
     * throws.
     */
    void setCall(Long callId, UserDetails participant) {
        this.callId = callId;
        this.participant = participant;
        voiceRecorder.setCallId(callId);
        commentBar.setClickable(true);
    }


    @Override
    public void onSendText(final String commentText) {
        // Null or empty text is ignored and the draft is kept.
        if (TextUtils.isEmpty(commentText)) return;

        // save comment to server
        if (callId != null) {
            String parentId = commentState.getParentId();

            // parentId is null for a NEW draft. For a reply or edit it is the thread's parent id.
            saveComment(commentText, getCommentVisibility(), getElapsedSeconds(), parentId, getUserIds());
        }
    }

    /**
     * Clears the list selection, the keyboard and the input, and returns the draft to NEW. It
     * resumes the player only if this class paused it.
     */
    @Override
    public void resetDraft(boolean inputHideRequested) {
        commentView.clearSelection();
        commentBar.hideKeyboard(inputHideRequested);
        commentBar.resetCommentInput();
        commentState = new CommentDraft.Builder(CommentDraft.Mode.NEW).build();
        if (!pausedPlayback) return;
        playerController.play();
        pausedPlayback = false;
    }

    @Override
    public void onZoomChatClicked(CallComment comment) {
        // Seeks and starts playback before the activity opens the chat at the same point in time.
        seekToCommentTime(comment);
        ((CallScreenActivity) activity).showZoomChat(comment.getPointInTimeSeconds());
    }

    @Override
    public void onDeleteRequested(final CommentPlaybackItem commentItem) {
        // The dialog is only shown here, and resetDraft runs at once, before the user confirms or
        // cancels.
        new AlertDialog.Builder(activity, R.style.AlertDialogStyle).setTitle(R.string.comment_delete_confirmation_title).setMessage(R.string.are_you_sure).setPositiveButton(R.string.comment_item_delete_label,
                (dialog, which) -> onDeleteConfirmed(commentItem, dialog, which)).setNegativeButton(R.string.cancel, CallCommentPresenter::onDeleteCancelled).show();
        resetDraft(false);
    }

    private static void onDeleteCancelled(DialogInterface dialog, int which) {
        AppLog.debug("User canceled delete action");
    }

    /**
     * The dialog's button arguments are not used. Deletion goes ahead unconditionally once
     * confirmed.
     */
    private void onDeleteConfirmed(CommentPlaybackItem commentItem, DialogInterface dialog, int which) {
        deleteComment(commentItem);
    }

    @Override
    public void onVoiceRecordingStopped() {
        // Resumes the player before stopping the recorder, if the player was paused by
        // onVoiceRecordingStarted.
        if (pausedPlayback) {
            playerController.play();
            pausedPlayback = false;
        }
        voiceRecorder.stopRecording();
    }

    @Override
    public void onVoicePlayClicked(int position, CommentPlaybackItem commentItem) {
        // Pauses the call without setting pausedPlayback, so nothing in this class resumes it
        // afterwards.
        if (playerController.isPlaying()) playerController.pause();
        voiceRecorder.togglePlayback(position, commentItem);
    }

    @Override
    public void onReplyRequested(CommentPlaybackItem commentItem, String parentId) {
        // Only the parent id is kept. Save later sends the reply with INHERIT visibility, no
        // timestamp and no mentions.
        commentState = new CommentDraft.Builder(CommentDraft.Mode.REPLY).withParentId(parentId)
                .build();
        commentView.selectComment(commentItem);
        commentBar.startEmptyComment();
    }

    @Override
    public void onAddReactionRequested(CallComment commentData) {
        // Added to the back stack so the back press in onReactionSelected closes the picker.
        EmojiPickerFragment emojiPicker = EmojiPickerFragment.newInstance(commentData, this);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.emojis_keyboard_view, emojiPicker).addToBackStack("emojisKeyboard").commit();
        AnalyticsManager.getInstance().trackEvent(CallScreenEvent.CALL_COMMENT_ADD_REACTION_CLICKED);
    }

    @Override
    public void onVoiceRecordingStarted() {
        // Reads the mode before the player is paused. A reply, or an edit of a reply, reports a
        // null timestamp.
        AnalyticsManager.getInstance()
                .trackEventWithThreeParams(CallScreenEvent.CALL_VOICE_COMMENT_STARTED,
                                                  CallPlayerProperty.CALL_ID,
                                                  callId,
                                                  CallPlayerProperty.COMMENT_TIMESTAMP,
                                                  getElapsedSeconds(),
                                                  CallPlayerProperty.COMMENT_TYPE,
                                                  isReplyingOrEditing() ? CallPlayerProperty.REPLY : CallPlayerProperty.COMMENT);
        // Sets pausedPlayback only when the player was actually playing, so a stopped player is
        // not started again later.
        if (playerController.isPlaying()) {
            playerController.pause();
            pausedPlayback = true;
        }
        voiceRecorder.startRecording();
    }

    @Override
    public void onReactionSelected(CallComment commentData, String reaction) {
        // The direction is always INCREASE. Only the local model is toggled, through
        // toggleReaction.
        String changeDirection = ChangeDirection.INCREASE.name();
        ReactionInput reactionInput = new ReactionInput(changeDirection, reaction);
        ReactingUser reactingUser =
                new ReactingUser(AppModel.getInstance().getUser().getId(), AppModel.getInstance().getUser().getFullName());
        ServerApi.getInstance()
                .reactToComment(reactionInput, commentData.getId());
        commentData.toggleReaction(reaction, reactingUser);
        // Pops the emoji picker from the back stack, then redraws the list to show the toggled
        // reaction.
        activity.onBackPressed();
        commentView.onRefresh();
    }

    @Override
    public void onEditRequested(final CommentPlaybackItem commentItem, String parentId) {
        final CallComment comment = commentItem.getCommentData();
        // Keeps the comment's real id, so saveComment updates it in place instead of adding a
        // pending copy.
        commentState = new CommentDraft.Builder(CommentDraft.Mode.EDIT).withCommentId(comment.getId())
                .withParentId(parentId)
                .build();
        commentView.selectComment(commentItem);
        // A comment that inherits visibility gives the bar a null visibility and keeps the
        // presenter's current visibility and mentions.
        final CallComment.CommentVisibility commentVisibility =
                comment.isInheritingVisibility() ? null : comment.getVisibility();
        commentBar.startTextComment(comment.getText(), commentVisibility);
        if (!comment.isInheritingVisibility()) {
            visibility = commentVisibility;
            // Copies the mentioned users' ids into a new mutable list, or null when the comment
            // has no mention list.
            userIds = comment.getMentionedUsers() != null ? new ArrayList<>(comment.getMentionedUsers()
                                                                                    .stream()
                                                                                    .map(UserDetails::getId)
                                                                                    .collect(Collectors.toList())) : null;
        }
    }

    /**
     * True for a reply, or for an edit of a comment that has a parent. An edit of a top-level
     * comment counts as not replying, so it keeps its own visibility, mentions and a fresh
     * timestamp.
     */
    public boolean isReplyingOrEditing() {
        switch (commentState.getMode()) {
            case REPLY:
                return true;
            case EDIT:
                return commentState.getParentId() != null;
            case NEW:
            default:
                return false;
        }
    }

    /**
     * Unlike onVoicePlayClicked, this records the pause so the next resetDraft resumes playback.
     */
    public void pausePlayback() {
        if (playerController.isPlaying()) {
            playerController.pause();
            pausedPlayback = true;
        }
    }

    /**
     * trackCommentAdded must run before resetDraft, which resets the mode to NEW and would turn a
     * reply into a COMMENT event.
     */
    public void sendVoiceComment() {
        trackCommentAdded();
        final File audioFile = voiceRecorder.getFile();
        // The recording length is cast to long, so 12.9 seconds from the bar is sent as 12.
        final CallCommentDraft callCommentDraft = new CallCommentDraft(audioFile,
                                                                       getCommentVisibility().name(),
                                                                       getElapsedSeconds(),
                                                                       (long) commentBar.getElapsedRecordingTimeInSeconds(),
                                                                       commentState.getParentId(),
                                                                       getUserIds());
        // The voice comment is shown at once under a random local id, whatever the draft mode. The
        // success callback later replaces it with the server copy.
        final String commentId = addPendingComment(callCommentDraft);
        WorkRequest task = ServerApi.getInstance()
                .postVoiceComment(callId, audioFile, callCommentDraft);

        // The observer is tied to the activity's lifecycle, so it stops getting updates once the
        // activity is destroyed.
        WorkManager.getInstance(activity).getWorkInfoByIdLiveData(task.getId()).observe(activity,
                                                                         createWorkCallback(commentId,
                                                                                            "DATA_KEY_SERVER_RESPONSE",
                                                                                            "Successfully uploaded voice comment file: " + audioFile,
                                                                                            "fail to upload voice comment file: " + audioFile));
        resetDraft(false);
    }

    /**
     * Binds the local id and log messages to one work request, so each upload updates only its own
     * pending comment.
     */
    private Observer<WorkInfo> createWorkCallback(final String commentId,
                                                   final String responseJsonKey,
                                                   final String successStatusMessage,
                                                   final String failureStatusMessage) {
        return workInfo -> handleWorkInfo(successStatusMessage, responseJsonKey, commentId, failureStatusMessage, workInfo);
    }

    /**
     * Only SUCCEEDED and FAILED finish the save. ENQUEUED, RUNNING, BLOCKED and CANCELLED are only
     * logged, and CANCELLED never reaches the save listener.
     */
    private void handleWorkInfo(final String successStatusMessage, final String responseJsonKey, final String commentId, final String failureStatusMessage, final WorkInfo workInfo) {
        if (workInfo != null) {
            final WorkInfo.State state = workInfo.getState();
            switch (state) {
                case SUCCEEDED:
                    AppLog.debug(successStatusMessage);
                    final String json = workInfo.getOutputData().getString(responseJsonKey);
                    // Swaps the pending comment keyed by commentId for the comment the server
                    // returned in the work output.
                    parseCallComment(json, commentId);
                    if (saveListener != null) {
                        saveListener.onFinished(true);
                    }
                    break;
                case FAILED:
                    AppLog.error(failureStatusMessage);
                    if (saveListener != null) {
                        saveListener.onFinished(false);
                    }
                    break;
                default:
                    AppLog.debug("Worker status: " + workInfo.getState());
            }
        } else {
            AppLog.error("Got workInfo = null");
        }
    }

    /**
     * Gson returns null for a null or empty JSON string. That case and malformed JSON are both
     * logged, and the pending comment stays in the list.
     */
    private void parseCallComment(String json, String commentId) {
        try {
            final CallComment callComment = AppUtils.getGson().fromJson(json, CallComment.class);
            if (callComment != null) {
                commentView.replaceComment(commentId, callComment);
            } else {
                AppLog.logException(new RuntimeException("Failed to parse CallComment from json = " + json));
            }
        } catch (JsonSyntaxException e) {
            AppLog.logException(new RuntimeException("Failed to parse CallComment from json = " + json, e));
        }
    }

    private void seekToCommentTime(CallComment callComment) {
        // Converts seconds to milliseconds with rounding, e.g. 12.5 becomes 12500 ms. Playback
        // then starts from there.
        final long commentTime = Math.round(callComment.getPointInTimeSeconds() * 1000);
        playerController.seekTo(commentTime);
        playerController.play();
    }

    /**
     * For EDIT the list is updated in place under the existing id. Otherwise a pending comment is
     * added under a new local id.
     */
    private void saveComment(final String commentText,
                             final CallComment.CommentVisibility visibility,
                             final Long timestamp,
                             String parentId,
                             final List<String> userIds) {
        final CallCommentDraft callCommentDraft = new CallCommentDraft(commentText, visibility.name(), timestamp, parentId, userIds);
        String commentId;
        if (commentState.getMode().equals(CommentDraft.Mode.EDIT)) {
            commentId = commentState.getCommentId();
            CallComment editedComment = CallComment.fromDraft(callCommentDraft, commentId);
            commentView.updateComment(editedComment);// update edited CallComment in UI
        } else {
            commentId = addPendingComment(callCommentDraft);
        }
        // Must run before resetDraft, because postCommentToServer picks editComment or postComment
        // from the current mode, and resetDraft resets it to NEW.
        postCommentToServer(callId, callCommentDraft, commentId);
        resetDraft(false);
    }

    /**
     * Counts only REPLY as a reply. An edit, even of a reply, is tracked as COMMENT, and so must
     * run before the mode is reset.
     */
    private void trackCommentAdded() {
        AnalyticsManager.getInstance().trackEventWithParam(CallScreenEvent.CALL_COMMENT_ADDED, CommentModerationProperty.COMMENT_TYPE, commentState.getMode().equals(CommentDraft.Mode.REPLY) ? CallPlayerProperty.REPLY : CallPlayerProperty.COMMENT);
    }

    private void postCommentToServer(final Long callId, final CallCommentDraft callCommentDraft, String commentId) {
        trackCommentAdded();
        // An EDIT sends the real comment id. A NEW or REPLY draft posts a new comment, and the
        // server's reply replaces the pending one.
        WorkRequest task =
                commentState.getMode().equals(CommentDraft.Mode.EDIT) ? ServerApi.getInstance().editComment(callId, callCommentDraft, commentId) : ServerApi.getInstance().postComment(callId, callCommentDraft);
        WorkManager.getInstance(activity).getWorkInfoByIdLiveData(task.getId()).observe(activity,
                                                                         createWorkCallback(commentId,
                                                                                            VolleyRequestWorker.DATA_KEY_SERVER_RESPONSE,
                                                                                            "Successfully posted a comment to server. call id: " + callId + " point in time: " + callCommentDraft.getPointInTime(),
                                                                                            "Failed to post a comment to server. call id: " + callId + " point in time: " + callCommentDraft.getPointInTime()));
    }

    /**
     * The UUID is only a local key. replaceComment later looks up the comment by it.
     */
    private String addPendingComment(CallCommentDraft callCommentDraft) {
        final String commentId = UUID.randomUUID().toString();
        CallComment postedComment = CallComment.fromDraft(callCommentDraft, commentId);
        commentView.addComment(postedComment);
        return commentId;
    }

    private List<String> getUserIds() {
        // Mentions are left out (null) for replies and edits of replies.
        return isReplyingOrEditing() ? null : userIds;
    }

    private Long getElapsedSeconds() {
        // Truncates the player position to whole seconds, e.g. 65999 ms becomes 65. It is null for
        // replies, so they carry no point in time.
        return isReplyingOrEditing() ? null : TimeUnit.MILLISECONDS.toSeconds(playerController.getPosition());
    }

    private CallComment.CommentVisibility getCommentVisibility() {
        // Replies take their parent's visibility through INHERIT. Top-level comments use the
        // chosen visibility.
        return isReplyingOrEditing() ? CallComment.CommentVisibility.INHERIT : visibility;
    }

    /**
     * A null WorkInfo is ignored. Every other state, including FAILED, is only logged.
     */
    private static void logDeleteStatus(CommentPlaybackItem commentItem, WorkInfo workInfo) {
        if (workInfo != null) {
            if (workInfo.getState() == WorkInfo.State.SUCCEEDED) {
                AppLog.debug("Comment " + commentItem.getCommentData().getText() + " deleted. workInfo = " + workInfo);
            } else {
                AppLog.debug("Worker status changed to: " + workInfo.getState());
            }
        }
    }

    private void deleteComment(CommentPlaybackItem commentItem) {
        AnalyticsManager.getInstance().trackEventWithParam(CallScreenEvent.CALL_COMMENT_DELETED, CommentModerationProperty.CALL_ID, callId);
        // The comment leaves the list before the server request is made. Nothing restores it if
        // the request fails.
        commentView.removeComment(commentItem);
        Observer<WorkInfo> info = workInfo -> logDeleteStatus(commentItem, workInfo);
        WorkRequest task = ServerApi.getInstance()
                .deleteComment(callId, commentItem.getCommentData()
                        .getId());
        WorkManager.getInstance(activity).getWorkInfoByIdLiveData(task.getId()).observe(activity, info);
    }

    public VoiceCommentManager getVoiceRecorder() {
        return voiceRecorder;
    }

    public boolean isVoiceRecording() {
        // Reports whether the recorder holds a usable recording, not whether recording is in
        // progress.
        return voiceRecorder.hasValidRecording();
    }

    public void setCommentBar(CommentBarLayout commentBar) {
        this.commentBar = commentBar;
    }

    public void setVisibility(CallComment.CommentVisibility visibility) {
        this.visibility = visibility;
    }

    public void setUserIds(List<String> userIds) {
        this.userIds = userIds;
    }

    public void setSaveListener(CommentSaveListener saveListener) {
        this.saveListener = saveListener;
    }

    /**
     * Gets true when the server copy was parsed after success and false on failure, for both text
     * and voice saves.
     */
    public interface CommentSaveListener {
        void onFinished(boolean succeeded);
    }

    @Override
    public void onItemSelected(CallComment commentData) {
        // Selecting a comment seeks the call to the comment's time and starts playback.
        seekToCommentTime(commentData);
    }

    @Override
    public void onBackKeyPressed() {

    }

    @Override
    public void onLinkClicked(final LinkHighlighter handler) {
        // Each handler opens its own last match: a timestamp seeks the player, a URL opens the
        // browser.
        handler.open();
    }

    public boolean hasDraftText() {
        // Returns the comment bar's consumeInputHideRequest result, which that call may also
        // consume.
        return commentBar.consumeInputHideRequest();
    }

    public List<LinkHighlighter> getLinkHandlers() {
        // Builds fresh handlers on each call. The timestamp handler seeks this presenter's player.
        return Arrays.asList(new TimestampSuggestionHandler(), new UrlSuggestionHandler());
    }


    private class TimestampSuggestionHandler extends LinkHighlighter {
        TimestampSuggestionHandler() {
            // The first field is one or two digits, the second runs 00 to 59, and an extra ":dd"
            // group is optional; with it the fields are hours, minutes and seconds.
            super(activity, Pattern.compile("[\\d]{1,2}:[0-5][\\d](:[\\d]{2})?"));
        }

        @Override
        void open() {
            // text holds the last matched string and is null when nothing has matched.
            if (text == null) return;
            final String[] textElements = text.split(":");
            // Three fields shift the index by one, e.g. "1:02:03" gives 1 h, 2 min, 3 s, which is
            // 3723000 ms.
            final int offset = textElements.length > 2 ? 1 : 0;
            long hours = offset == 1 ? Long.parseLong(textElements[0]) : 0;
            long minutes = Long.parseLong(textElements[offset]);
            long seconds = Long.parseLong(textElements[offset + 1]);
            // Two fields are minutes and seconds, e.g. "5:07" seeks to 307000 ms; three add hours.
            playerController.seekTo(TimeUnit.HOURS.toMillis(hours) + TimeUnit.MINUTES.toMillis(minutes) + TimeUnit.SECONDS.toMillis(seconds));
        }
    }

    private class UrlSuggestionHandler extends LinkHighlighter {
        UrlSuggestionHandler() {
            super(activity, Patterns.WEB_URL);
        }

        @Override
        void open() {
            if (text == null) return;
            // Adds a scheme to matches without one. Text already starting with "http", including
            // "https", is left as it is.
            if (!text.startsWith("http")) {
                text = "http://" + text;
            }
            AppUtils.openUrlString(activity, text);
        }
    }

    /**
     * Returns the visibility that will be used for the next top-level comment.
     */
    public CallComment.CommentVisibility getCurrentVisibility() {
        return visibility;
    }

    public List<String> getCurrentUserIds() {
        return userIds;
    }
}
