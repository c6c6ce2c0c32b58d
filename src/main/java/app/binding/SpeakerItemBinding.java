/*
 * Gives typed access to one speaker list row: a divider, an avatar, a name and a title text in a
 * ConstraintLayout root, which is also exposed as container. inflate creates the row and always
 * hands it to bind. bind checks the children in order and either returns a new holder or throws
 * with the resource name of the first absent child.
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

public final class SpeakerItemBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View divider;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final TextView speakerAvatar;

  @NonNull
  public final TextView speakerName;

  @NonNull
  public final TextView speakerTitle;

  private SpeakerItemBinding(@NonNull ConstraintLayout rootView, @NonNull View divider,
      @NonNull ConstraintLayout container, @NonNull TextView speakerAvatar,
      @NonNull TextView speakerName, @NonNull TextView speakerTitle) {
    this.rootView = rootView;
    this.divider = divider;
    this.container = container;
    this.speakerAvatar = speakerAvatar;
    this.speakerName = speakerName;
    this.speakerTitle = speakerTitle;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SpeakerItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so parent only shapes the row's layout params. A true attachToParent
    // needs a non-null parent for parent.addView.
    View root = inflater.inflate(R.layout.fragment_speakers_rv_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SpeakerItemBinding bind(@NonNull View rootView) {
    // The first missing required child leaves the block and is reported by its resource name.
    int id;
    missingId: {
      id = R.id.divider;
      // divider has no cast, so any view type with this id is accepted.
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      // container is the root cast, not looked up, so it never triggers the break. A root that is
      // not a ConstraintLayout throws ClassCastException here.
      ConstraintLayout container = (ConstraintLayout) rootView;

      id = R.id.speaker_avatar;
      TextView speakerAvatar = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (speakerAvatar == null) {
        break missingId;
      }

      id = R.id.speaker_name;
      TextView speakerName = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (speakerName == null) {
        break missingId;
      }

      id = R.id.speaker_title;
      TextView speakerTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (speakerTitle == null) {
        break missingId;
      }

      // With the avatar present but both name and title missing, id is R.id.speaker_name at the
      // break, so only the name view's id is reported.
      return new SpeakerItemBinding((ConstraintLayout) rootView, divider, container, speakerAvatar,
          speakerName, speakerTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
