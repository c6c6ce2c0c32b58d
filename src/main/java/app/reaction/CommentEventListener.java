package app.reaction;

import zalreto.CallComment;

import io.gong.mobileapp.screens.call.comments.CommentPlaybackItem;
import io.gong.mobileapp.screens.call.comments.VoiceCommentManager;

/**
 * Events from a comment list, covering clicks, refresh and paging, deletion, tagging and
 * reactions.
 */
public interface CommentEventListener {
    public void onItemClicked(CallComment item);

    public void onItemLongClicked(CallComment item);

    public void onRefresh();

    public void onLoadMore();

    public void onPageChanged(Integer page);

    public void onCommentDeleted(CommentPlaybackItem commentPlaybackItem);

    public void onUserTagged(String userTag, CallComment item);

    public void onCommentSelected(CommentPlaybackItem commentPlaybackItem);

    /**
     * Selection and removal both name the reaction by index together with a manager argument.
     */
    public void onReactionSelected(int index, VoiceCommentManager voiceCommentManager);

    public void onReactionRemoved(int index, VoiceCommentManager voiceCommentManager);
}
