package viewholder;

import android.view.View;
import android.widget.TextView;

import app.reaction.CommentListener;
import app.util.ClickableSpanMovement;

import io.gong.mobileapp.R;

/**
 * A text comment or reply. Its body carries clickable timestamps and links; editAction edits the
 * comment.
 */
public class CommentViewHolder extends CommentOptions {

    public final TextView bodyText;
    public final TextView editAction;

    public CommentViewHolder(View itemView, CommentListener listener) {
        super(itemView, listener);
        bodyText = itemView.findViewById(R.id.comment_body_text);
        bodyText.setMovementMethod(ClickableSpanMovement.getInstance());
        editAction = itemView.findViewById(R.id.comment_edit_action);
        // parentId stays null for a top-level comment, so the edit keeps it top-level.
        editAction.setOnClickListener(v -> listener.onEditRequested(item, parentId));
    }

    @Override
    public void setOwnComment(boolean ownComment) {
        super.setOwnComment(ownComment);
        editAction.setVisibility(ownComment ? View.VISIBLE : View.GONE);
    }
}
