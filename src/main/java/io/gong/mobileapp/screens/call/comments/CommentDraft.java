/*
 * Tracks what the comment composer is working on: a new comment, a reply to a parent comment, or
 * an edit of an existing one. Instances come only from Builder, whose build checks that the mode's
 * required ID was supplied, then copies the mode and both IDs into a draft that has no setters.
 */
package io.gong.mobileapp.screens.call.comments;

class CommentDraft {

  enum Mode {
    NEW,
    REPLY,
    EDIT
  }

  private Mode mode = Mode.NEW;
  private String commentId;
  private String parentId;

  private CommentDraft() {
  }

  Mode getMode() {
    return mode;
  }

  String getCommentId() {
    return commentId;
  }

  String getParentId() {
    return parentId;
  }

  static class Builder {

    private final Mode mode;
    private String parentId;
    private String commentId;

    Builder(Mode mode) {
      this.mode = mode;
    }

    CommentDraft build() {
      CommentDraft draft = new CommentDraft();
      // NEW needs no ID, but any ID given with it is still copied. REPLY without withParentId
      // throws, and EDIT without withCommentId throws.
      switch (mode) {
        case EDIT:
          if (commentId == null) {
            throw new IllegalStateException("Edit mode requires an edit comment ID");
          }
          break;
        case REPLY:
          if (parentId == null) {
            throw new IllegalStateException("Reply mode requires a parent comment ID");
          }
          break;
      }

      draft.mode = mode;
      draft.commentId = commentId;
      draft.parentId = parentId;
      return draft;
    }

    Builder withCommentId(String commentId) {
      this.commentId = commentId;
      return this;
    }

    Builder withParentId(String parentId) {
      this.parentId = parentId;
      return this;
    }
  }
}
