/*
 * Binds a chat message row with commenter, message and time texts and a separator view. inflate
 * builds the row and passes it to bind. bind looks up the four views in that order and constructs
 * the binding only when all are present; otherwise it throws with the missing id's name.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import io.gong.mobileapp.R;

public final class ZoomChatRvItemBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView commenterText;

  @NonNull
  public final TextView messageText;

  /**
   * separator is held as a plain View. bind applies no cast to it, so a view of any type with that
   * id passes.
   */
  @NonNull
  public final View separator;

  @NonNull
  public final TextView timeText;

  private ZoomChatRvItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView commenterText, @NonNull TextView messageText, @NonNull View separator,
      @NonNull TextView timeText) {
    this.rootView = rootView;
    this.commenterText = commenterText;
    this.messageText = messageText;
    this.separator = separator;
    this.timeText = timeText;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ZoomChatRvItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater receives parent for layout params only, and the add happens here when
    // requested. A null parent with attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.zoom_chat_rv_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ZoomChatRvItemBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.commenter;
      TextView commenterText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (commenterText == null) {
        break missingId;
      }

      id = R.id.message;
      TextView messageText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      id = R.id.separator;
      View separator = ViewBindings.findChildViewById(rootView, id);
      if (separator == null) {
        break missingId;
      }

      id = R.id.time;
      TextView timeText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (timeText == null) {
        break missingId;
      }

      return new ZoomChatRvItemBinding((ConstraintLayout) rootView, commenterText, messageText,
          separator, timeText);
    }
    // Example: if commenter and message are found but separator is not, id is R.id.separator at
    // this point. The message ends with that id's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
