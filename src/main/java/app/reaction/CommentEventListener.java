package app.reaction;

import zalreto.CallComment;

import io.gong.mobileapp.screens.call.comments.CommentPlaybackItem;
import io.gong.mobileapp.screens.call.comments.VoiceCommentManager;

/**
 * Operations on a comment list: adding, updating, replacing and removing comments, selection,
 * refresh, and the playback state of voice comments.
 */
public interface CommentEventListener {
    public void addComment(CallComment item);

    public void updateComment(CallComment item);

    public void onRefresh();

    public void clearSelection();

    public void resetVoiceCommentsExcept(Integer position);

    public void selectComment(CommentPlaybackItem commentPlaybackItem);

    public void replaceComment(String oldId, CallComment newComment);

    public void removeComment(CommentPlaybackItem commentPlaybackItem);

    /**
     * Start and pause both name the voice comment by position together with a manager argument.
     */
    public void onVoicePlaybackStarted(int position, VoiceCommentManager voiceCommentManager);

    public void onVoicePlaybackPaused(int position, VoiceCommentManager voiceCommentManager);
}
