/*
 * Gives typed access to a reaction title item, which is a LinearLayout root, also exposed as
 * container, holding a title text and an underline view. inflate builds the item and passes it to
 * bind, which looks up the two children in order and returns a holder or throws naming the first
 * one absent.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.gong.mobileapp.R;
import androidx.viewbinding.ViewBindings;

public final class ReactionTitleItemBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final TextView reactionTitle;

  @NonNull
  public final View reactionUnderline;

  private ReactionTitleItemBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout container, @NonNull TextView reactionTitle,
      @NonNull View reactionUnderline) {
    this.rootView = rootView;
    this.container = container;
    this.reactionTitle = reactionTitle;
    this.reactionUnderline = reactionUnderline;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReactionTitleItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so parent affects only the root's layout params. A true
    // attachToParent needs a non-null parent, since the item is then added with parent.addView.
    View root = inflater.inflate(R.layout.reaction_title_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReactionTitleItemBinding bind(@NonNull View rootView) {
    // The first missing required child leaves the block and is reported by its resource name.
    int id;
    missingId: {
      // container is the root cast to LinearLayout, not a lookup, so it cannot be reported
      // missing. A root of another type throws ClassCastException.
      LinearLayout container = (LinearLayout) rootView;

      id = R.id.reaction_title;
      TextView reactionTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (reactionTitle == null) {
        break missingId;
      }

      id = R.id.reaction_underline;
      // The underline is stored as a plain View without a cast, so any view type with this id
      // satisfies it.
      View reactionUnderline = ViewBindings.findChildViewById(rootView, id);
      if (reactionUnderline == null) {
        break missingId;
      }

      return new ReactionTitleItemBinding((LinearLayout) rootView, container, reactionTitle,
          reactionUnderline);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
