/*
 * Gives typed access to the views of the emoji category list item layout. inflate builds the row
 * from the layout resource and passes its root to bind, which finds the single required text child
 * and wraps it with the root in a new holder, or throws if the child is absent.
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

public final class EmojiCategoryItemBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final TextView text;

  private EmojiCategoryItemBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout container, @NonNull TextView text) {
    this.rootView = rootView;
    this.container = container;
    this.text = text;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EmojiCategoryItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater give the root layout params from
    // parent without adding it. Attaching happens by hand below, so a true attachToParent needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.emoji_category_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EmojiCategoryItemBinding bind(@NonNull View rootView) {
    // The first missing required child leaves the block and is reported by its resource name.
    int id;
    missingId: {
      // container is the root itself, cast rather than looked up, so it can never be the view
      // reported missing. A root that is not a LinearLayout throws ClassCastException here
      // instead.
      LinearLayout container = (LinearLayout) rootView;

      id = R.id.text;
      TextView text = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      // The root is passed twice, so getRoot() and container return the same object.
      return new EmojiCategoryItemBinding((LinearLayout) rootView, container, text);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
