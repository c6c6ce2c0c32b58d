/*
 * Click handler that captures one comment's reaction context when it is built and hands it, with
 * the clicked view, to the comments adapter on each click.
 */
package app.reaction;

import android.view.View;

import zalreto.CallComment;

import io.gong.mobileapp.screens.call.comments.CommentsAdapter;

import viewholder.CommentOptions;

public final class CommentActionClickListener implements View.OnClickListener {
    public final boolean highlighted;
    public final CallComment item;
    public final CommentOptions target;
    public final ReactingUser options;
    public final CommentsAdapter listener;
    public final String text;

    /**
     * The parameter order differs from the field order, so callers must pass the highlighted flag
     * second and the text third.
     */
    public CommentActionClickListener(CommentsAdapter listener, boolean highlighted, String text, CallComment item, CommentOptions target, ReactingUser options) {
        this.listener = listener;
        this.highlighted = highlighted;
        this.text = text;
        this.item = item;
        this.target = target;
        this.options = options;
    }

    @Override
    public final void onClick(View it) {
        // Passes the clicked view and every held value to the adapter's handler.
        this.listener.onReactionClicked(this.highlighted, this.text, this.item, this.target, this.options, it);
    }
}
