/*
 * Gives typed access to the reactions main screen: two recycler views and a toolbar inside a
 * ConstraintLayout root, which is also exposed as container. inflate creates the tree and always
 * passes it to bind. bind checks each required child in a set order and either builds the holder
 * or throws, naming the first absent id.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import io.gong.mobileapp.R;
import androidx.viewbinding.ViewBindings;

public final class ReactionsMainBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final RecyclerView reactingUsersRecyclerView;

  @NonNull
  public final RecyclerView reactionsRecyclerView;

  @NonNull
  public final Toolbar reactionsToolbar;

  private ReactionsMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout container, @NonNull RecyclerView reactingUsersRecyclerView,
      @NonNull RecyclerView reactionsRecyclerView, @NonNull Toolbar reactionsToolbar) {
    this.rootView = rootView;
    this.container = container;
    this.reactingUsersRecyclerView = reactingUsersRecyclerView;
    this.reactionsRecyclerView = reactionsRecyclerView;
    this.reactionsToolbar = reactionsToolbar;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReactionsMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for layout params, because attachToRoot is false. Passing attachToParent
    // true with a null parent fails at parent.addView.
    View root = inflater.inflate(R.layout.reactions_main_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReactionsMainBinding bind(@NonNull View rootView) {
    // The first missing required child leaves the block and is reported by its resource name.
    int id;
    missingId: {
      // The root is both rootView and container. It is cast, not searched for, so a wrong root
      // type throws ClassCastException rather than the missing-view error.
      ConstraintLayout container = (ConstraintLayout) rootView;

      // The users list is checked before the reactions list and the toolbar. If the users list and
      // the toolbar are both absent, id still holds R.id.reacting_users_recycler_view at the
      // break, so only that id is named.
      id = R.id.reacting_users_recycler_view;
      RecyclerView reactingUsersRecyclerView =
          (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (reactingUsersRecyclerView == null) {
        break missingId;
      }

      id = R.id.reactions_recycler_view;
      RecyclerView reactionsRecyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (reactionsRecyclerView == null) {
        break missingId;
      }

      id = R.id.reactions_toolbar;
      Toolbar reactionsToolbar = (Toolbar) ViewBindings.findChildViewById(rootView, id);
      if (reactionsToolbar == null) {
        break missingId;
      }

      // Reached only after all three lookups succeed, so no field is left null.
      return new ReactionsMainBinding((ConstraintLayout) rootView, container,
          reactingUsersRecyclerView, reactionsRecyclerView, reactionsToolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
