package viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.reaction.CommentListener;

import io.gong.mobileapp.R;
import io.gong.mobileapp.screens.call.comments.CommentPlaybackItem;

import java.util.Arrays;
import java.util.List;

/**
 * The views every comment row has (text and voice, comment and reply). CommentsAdapter binds them
 * and sets item and parentId on each bind; the row's own buttons call the CommentListener with
 * those: reply (replyAction) and delete (deleteAction). The react button (reactAction) is wired by
 * the adapter, which opens the emoji picker from it.
 */
public abstract class CommentOptions extends RecyclerView.ViewHolder {

    public CommentPlaybackItem item;
    /**
     * The id of the comment this row replies to, or null for a top-level comment.
     */
    public String parentId;

    public final View root;
    public final TextView labelText;
    public final TextView timeText;
    /**
     * Null in row layouts without an avatar (replies).
     */
    public final TextView avatarText;
    public final TextView visibilityText;
    public final TextView replyAction;
    public final TextView deleteAction;
    public final View reactAction;
    public final View deletedIndicator;
    public final View zoomGroup;
    public final TextView zoomTitle;
    public final TextView zoomSubtitle;
    public final View reactionsContainer;
    /**
     * Three emoji chips and a fourth "+N" chip.
     */
    public final List<View> reactionChips;
    protected final CommentListener listener;

    protected CommentOptions(View itemView, CommentListener listener) {
        super(itemView);
        this.listener = listener;
        root = itemView.findViewById(R.id.comment_root);
        labelText = itemView.findViewById(R.id.comment_label_text);
        timeText = itemView.findViewById(R.id.comment_time_text);
        avatarText = itemView.findViewById(R.id.comment_avatar_text);
        visibilityText = itemView.findViewById(R.id.comment_visibility_text);
        replyAction = itemView.findViewById(R.id.comment_reply_action);
        deleteAction = itemView.findViewById(R.id.comment_delete_action);
        reactAction = itemView.findViewById(R.id.comment_react_action);
        deletedIndicator = itemView.findViewById(R.id.comment_deleted_indicator);
        zoomGroup = itemView.findViewById(R.id.comment_zoom_group);
        zoomTitle = itemView.findViewById(R.id.comment_zoom_title);
        zoomSubtitle = itemView.findViewById(R.id.comment_zoom_subtitle);
        reactionsContainer = itemView.findViewById(R.id.comment_reactions_container);
        reactionChips = Arrays.asList(itemView.findViewById(R.id.comment_reaction_chip_1),
                itemView.findViewById(R.id.comment_reaction_chip_2),
                itemView.findViewById(R.id.comment_reaction_chip_3),
                itemView.findViewById(R.id.comment_reaction_chip_more));

        // A reply to a reply joins the same thread, so it goes to the row's parent when it has one.
        replyAction.setOnClickListener(v -> listener.onReplyRequested(item,
                parentId != null ? parentId : item.getCommentData().getId()));
        // The listener asks for confirmation before deleting.
        deleteAction.setOnClickListener(v -> listener.onDeleteRequested(item));
    }

    /**
     * Only the author may change a comment, so its own actions show on the user's own rows only.
     */
    public void setOwnComment(boolean ownComment) {
        deleteAction.setVisibility(ownComment ? View.VISIBLE : View.GONE);
    }
}
