/*
 * Gives typed access to the speakers list screen: a recycler view and a toolbar in a
 * ConstraintLayout root, which is also exposed as container. inflate creates the tree and passes
 * it to bind, which looks up both children in order. bind then returns a holder or throws, naming
 * the first one absent.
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

public final class SpeakersListBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final RecyclerView speakersRecyclerView;

  @NonNull
  public final Toolbar speakersToolbar;

  private SpeakersListBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout container, @NonNull RecyclerView speakersRv,
      @NonNull Toolbar speakersToolbar) {
    this.rootView = rootView;
    this.container = container;
    // The parameter speakersRv fills the field speakersRecyclerView.
    this.speakersRecyclerView = speakersRv;
    this.speakersToolbar = speakersToolbar;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SpeakersListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params, because attachToRoot is false. Passing attachToParent
    // true with a null parent fails at parent.addView.
    View root = inflater.inflate(R.layout.fragment_speakers_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SpeakersListBinding bind(@NonNull View rootView) {
    // The first missing required child leaves the block and is reported by its resource name.
    int id;
    missingId: {
      // The root is cast as container and not searched for, so a wrong root type throws
      // ClassCastException rather than the missing-view error.
      ConstraintLayout container = (ConstraintLayout) rootView;

      // The recycler view is checked before the toolbar. If both are missing, id is
      // R.id.speakers_rv at the break, and only that id is named.
      id = R.id.speakers_rv;
      RecyclerView speakersRv = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (speakersRv == null) {
        break missingId;
      }

      id = R.id.speakers_toolbar;
      Toolbar speakersToolbar = (Toolbar) ViewBindings.findChildViewById(rootView, id);
      if (speakersToolbar == null) {
        break missingId;
      }

      return new SpeakersListBinding((ConstraintLayout) rootView, container, speakersRv,
          speakersToolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
