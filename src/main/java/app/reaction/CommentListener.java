package app.reaction;

import zalreto.CallComment;

import io.gong.mobileapp.screens.call.comments.CommentPlaybackItem;
import io.gong.mobileapp.screens.call.comments.LinkHighlighter;

/**
 * Callbacks for actions on a single comment. Only setBusy carries no item, just an on or off flag.
 */
public interface CommentListener {
    public void onItemSelected(CallComment item);
    public void onItemHidden(CallComment item);
    public void onItemDeleted(CallComment item);
    public void setBusy(boolean active);
    public void onCommentEdited(CommentPlaybackItem commentPlaybackItem);
    public void onReportRequested(LinkHighlighter linkHighlighter);
    public void onCommentReplied(CommentPlaybackItem commentPlaybackItem, String reply);
    public void onCommentPositionChanged(int position, CommentPlaybackItem commentPlaybackItem);
    public void onCommentTextChanged(CommentPlaybackItem commentPlaybackItem, String commentText);
}
