/*
 * Gives typed access to a chat modal layout: a play/pause image, a separator, a title text and a
 * chat recycler view inside a ConstraintLayout root. inflate creates the tree and always passes
 * its root to bind. bind resolves the four children in a fixed order and either returns the holder
 * or throws, naming the first child it could not find.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import io.gong.mobileapp.R;
import androidx.viewbinding.ViewBindings;

public final class ZoomChatModalBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView playPause;

  @NonNull
  public final View separator;

  @NonNull
  public final TextView zoomChatTitle;

  @NonNull
  public final RecyclerView zoomChatRecyclerView;

  private ZoomChatModalBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView playPause,
      @NonNull View separator, @NonNull TextView zoomChatTitle,
      @NonNull RecyclerView zoomChatView) {
    this.rootView = rootView;
    this.playPause = playPause;
    this.separator = separator;
    this.zoomChatTitle = zoomChatTitle;
    // The constructor parameter zoomChatView, named after its id, fills the zoomChatRecyclerView
    // field.
    this.zoomChatRecyclerView = zoomChatView;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ZoomChatModalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so parent only affects the root's layout params. A true
    // attachToParent requires a non-null parent, since the root is then added with parent.addView.
    View root = inflater.inflate(R.layout.fragment_zoom_chat_modal, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ZoomChatModalBinding bind(@NonNull View rootView) {
    // The first missing required child leaves the block and is reported by its resource name.
    int id;
    missingId: {
      id = R.id.play_pause;
      ImageView playPause = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (playPause == null) {
        break missingId;
      }

      id = R.id.separator;
      // separator is kept as a plain View with no cast, so any view type under this id is
      // accepted.
      View separator = ViewBindings.findChildViewById(rootView, id);
      if (separator == null) {
        break missingId;
      }

      id = R.id.zoom_chat_title;
      TextView zoomChatTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (zoomChatTitle == null) {
        break missingId;
      }

      // The recycler view is looked up under the id zoom_chat_view, not one named after the field.
      // A view found there that is not a RecyclerView throws ClassCastException.
      id = R.id.zoom_chat_view;
      RecyclerView zoomChatView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (zoomChatView == null) {
        break missingId;
      }

      // Unlike the other holders here, no container field is set. Only getRoot exposes the root.
      return new ZoomChatModalBinding((ConstraintLayout) rootView, playPause, separator,
          zoomChatTitle, zoomChatView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
