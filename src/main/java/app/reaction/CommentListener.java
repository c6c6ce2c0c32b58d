package app.reaction;

import zalreto.CallComment;

import io.gong.mobileapp.screens.call.comments.CommentPlaybackItem;
import io.gong.mobileapp.screens.call.comments.LinkHighlighter;

/**
 * Callbacks for actions on a single comment. Only resetDraft carries no item, just an on or off flag.
 */
public interface CommentListener {
    public void onItemSelected(CallComment item);
    public void onAddReactionRequested(CallComment item);
    public void onZoomChatClicked(CallComment item);
    public void resetDraft(boolean inputHideRequested);
    public void onDeleteRequested(CommentPlaybackItem commentPlaybackItem);
    public void onLinkClicked(LinkHighlighter linkHighlighter);
    public void onEditRequested(CommentPlaybackItem commentPlaybackItem, String parentId);
    public void onVoicePlayClicked(int position, CommentPlaybackItem commentPlaybackItem);
    public void onReplyRequested(CommentPlaybackItem commentPlaybackItem, String parentId);
}
