/*
 * Gives typed access to the views of the emoji keyboard layout: a categories strip, nine category
 * icons and a recycler view, plus the root. inflate creates the view tree and always routes
 * through bind, which looks up each required child in a fixed order. bind stops at the first
 * absent child and reports it, or builds one immutable holder. Callers then use the public fields
 * directly, and getRoot to hand the tree to its host.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import io.gong.mobileapp.R;
import androidx.viewbinding.ViewBindings;

public final class EmojiKeyboardBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout categories;

  @NonNull
  public final ImageView category1;

  @NonNull
  public final ImageView category2;

  @NonNull
  public final ImageView category3;

  @NonNull
  public final ImageView category4;

  @NonNull
  public final ImageView category5;

  @NonNull
  public final ImageView category6;

  @NonNull
  public final ImageView category7;

  @NonNull
  public final ImageView category8;

  @NonNull
  public final ImageView category9;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final RecyclerView emojisRecyclerView;

  private EmojiKeyboardBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout categories, @NonNull ImageView category1,
      @NonNull ImageView category2, @NonNull ImageView category3, @NonNull ImageView category4,
      @NonNull ImageView category5, @NonNull ImageView category6, @NonNull ImageView category7,
      @NonNull ImageView category8, @NonNull ImageView category9,
      @NonNull ConstraintLayout container, @NonNull RecyclerView emojisRecyclerView) {
    this.rootView = rootView;
    this.categories = categories;
    this.category1 = category1;
    this.category2 = category2;
    this.category3 = category3;
    this.category4 = category4;
    this.category5 = category5;
    this.category6 = category6;
    this.category7 = category7;
    this.category8 = category8;
    this.category9 = category9;
    this.container = container;
    this.emojisRecyclerView = emojisRecyclerView;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the same view that bind received, cast to ConstraintLayout, which is also stored in
    // container.
    return rootView;
  }

  @NonNull
  public static EmojiKeyboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is only a source of layout params here, because attachToRoot is false. When
    // attachToParent is true, parent must be non-null, since the root is then added with
    // parent.addView.
    View root = inflater.inflate(R.layout.emoji_keybaord_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs whether or not the root was attached, so the holder always reflects the freshly
    // inflated tree.
    return bind(root);
  }

  @NonNull
  public static EmojiKeyboardBinding bind(@NonNull View rootView) {
    // The first missing required child leaves the block and is reported by its resource name.
    int id;
    missingId: {
      // The lookup order decides which id is reported when several are absent. For example, with
      // categories present but category3 and category7 both missing, id is R.id.category3 at the
      // break, so the message names category3. Each step sets id before its check, which keeps id
      // definitely assigned for the throw after the block.
      id = R.id.categories;
      LinearLayout categories = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (categories == null) {
        break missingId;
      }

      // The nine icons are checked in numeric order. A view found under one of these ids but of
      // another type throws ClassCastException from the cast, not the missing-view error.
      id = R.id.category1;
      ImageView category1 = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (category1 == null) {
        break missingId;
      }

      id = R.id.category2;
      ImageView category2 = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (category2 == null) {
        break missingId;
      }

      id = R.id.category3;
      ImageView category3 = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (category3 == null) {
        break missingId;
      }

      id = R.id.category4;
      ImageView category4 = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (category4 == null) {
        break missingId;
      }

      id = R.id.category5;
      ImageView category5 = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (category5 == null) {
        break missingId;
      }

      id = R.id.category6;
      ImageView category6 = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (category6 == null) {
        break missingId;
      }

      id = R.id.category7;
      ImageView category7 = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (category7 == null) {
        break missingId;
      }

      id = R.id.category8;
      ImageView category8 = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (category8 == null) {
        break missingId;
      }

      id = R.id.category9;
      ImageView category9 = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (category9 == null) {
        break missingId;
      }

      // The root doubles as container and needs no lookup, so it cannot trigger the break. A root
      // of another type fails the cast with ClassCastException.
      ConstraintLayout container = (ConstraintLayout) rootView;

      id = R.id.emojis_keyboard_recycler_view;
      RecyclerView emojisRecyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (emojisRecyclerView == null) {
        break missingId;
      }

      // Reached only when all eleven looked-up children were found, so every @NonNull field really
      // holds a view.
      return new EmojiKeyboardBinding((ConstraintLayout) rootView, categories, category1,
          category2, category3, category4, category5, category6, category7, category8, category9,
          container, emojisRecyclerView);
    }
    // getResourceName gives the full package, type and entry name of the last id tried, so the
    // message identifies exactly which view was absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
