/*
 * Holds typed references to the views of the scorecards main fragment layout, so callers need no
 * id lookups of their own. inflate builds the view tree from that layout and hands it to bind.
 * bind finds each required child by id, checks it, and stores it. Callers either use inflate, or
 * call bind on a tree they inflated themselves. Both paths end in the private constructor, so
 * every field is non-null once an instance exists.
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
import androidx.viewbinding.ViewBindings;

import io.gong.mobileapp.R;
import io.gong.mobileapp.views.RequestInfoView;

public final class ScorecardsMainFragmentBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView ratingsRecyclerView;

  @NonNull
  public final RequestInfoView requestInfoView;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final Toolbar toolbar;

  private ScorecardsMainFragmentBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView ratingsRecyclerView, @NonNull RequestInfoView requestInfoView,
      @NonNull ConstraintLayout container, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.ratingsRecyclerView = ratingsRecyclerView;
    this.requestInfoView = requestInfoView;
    this.container = container;
    this.toolbar = toolbar;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScorecardsMainFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater give the root the parent's layout
    // params while leaving the actual add to the next step. When attachToParent is true, parent
    // must be non-null or addView fails.
    View root = inflater.inflate(R.layout.scorecards_main_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScorecardsMainFragmentBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.ratings_recycler_view;
      RecyclerView ratingsRecyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (ratingsRecyclerView == null) {
        break missingId;
      }

      id = R.id.request_info_scorecards_ratings;
      RequestInfoView requestInfoView = (RequestInfoView) ViewBindings.findChildViewById(rootView, id);
      if (requestInfoView == null) {
        break missingId;
      }

      // The root itself serves as container without a lookup, so this step sets no id and cannot
      // take the missing-view exit. The cast requires the layout's root to be a ConstraintLayout.
      ConstraintLayout container = (ConstraintLayout) rootView;

      id = R.id.scorecards_toolbar;
      Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ScorecardsMainFragmentBinding((ConstraintLayout) rootView, ratingsRecyclerView,
          requestInfoView, container, toolbar);
    }
    // For example, if ratings_recycler_view is found but request_info_scorecards_ratings is not,
    // id still holds the latter here. Its full resource name is then appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
