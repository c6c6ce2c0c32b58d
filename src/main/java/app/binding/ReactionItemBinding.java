/*
 * Gives typed access to the views of one reaction list row: a divider, an avatar, a name and a
 * title, with the root also exposed as container. inflate creates the row and always passes its
 * root to bind. bind resolves the children in order and either returns a new holder or throws,
 * naming the first child it could not find.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import io.gong.mobileapp.R;
import androidx.viewbinding.ViewBindings;

public final class ReactionItemBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View divider;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final TextView userAvatar;

  @NonNull
  public final TextView userName;

  @NonNull
  public final TextView userTitle;

  private ReactionItemBinding(@NonNull ConstraintLayout rootView, @NonNull View divider,
      @NonNull ConstraintLayout container, @NonNull TextView userAvatar,
      @NonNull TextView userName, @NonNull TextView userTitle) {
    this.rootView = rootView;
    this.divider = divider;
    this.container = container;
    this.userAvatar = userAvatar;
    this.userName = userName;
    this.userTitle = userTitle;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReactionItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params, since attachToRoot is false. A true attachToParent
    // requires a non-null parent, because attaching is done by parent.addView below.
    View root = inflater.inflate(R.layout.reactions_rv_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReactionItemBinding bind(@NonNull View rootView) {
    // The first missing required child leaves the block and is reported by its resource name.
    int id;
    missingId: {
      id = R.id.divider;
      // divider is kept as a plain View with no cast, so any view type under that id is accepted.
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      // The root is taken as container without a lookup, so it never causes the break. A root that
      // is not a ConstraintLayout throws ClassCastException here.
      ConstraintLayout container = (ConstraintLayout) rootView;

      id = R.id.user_avatar;
      TextView userAvatar = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (userAvatar == null) {
        break missingId;
      }

      id = R.id.user_name;
      TextView userName = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (userName == null) {
        break missingId;
      }

      id = R.id.user_title;
      TextView userTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (userTitle == null) {
        break missingId;
      }

      // If divider is present but the name view is missing, id is R.id.user_name when the block
      // exits, and that name appears in the exception.
      return new ReactionItemBinding((ConstraintLayout) rootView, divider, container, userAvatar,
          userName, userTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
