/*
 * Gives typed access to the scorecards list screen: a description text, a RequestInfoView, a
 * recycler view and a toolbar inside a ConstraintLayout root, which is also exposed as container.
 * inflate creates the tree and passes it to bind. bind looks up each required child in order and
 * either returns the holder or throws, naming the first child it could not find.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import io.gong.mobileapp.R;
import io.gong.mobileapp.views.RequestInfoView;
import androidx.viewbinding.ViewBindings;

public final class ScorecardsListBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView description;

  @NonNull
  public final RequestInfoView requestInfoScorecardsRatings;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final RecyclerView scorecardsRecyclerView;

  @NonNull
  public final Toolbar toolbar;

  private ScorecardsListBinding(@NonNull ConstraintLayout rootView, @NonNull TextView description,
      @NonNull RequestInfoView requestInfoScorecardsRatings,
      @NonNull ConstraintLayout container, @NonNull RecyclerView scorecardsRv,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.description = description;
    this.requestInfoScorecardsRatings = requestInfoScorecardsRatings;
    this.container = container;
    // The constructor parameter is named scorecardsRv, matching the scorecards_rv id, but it fills
    // the scorecardsRecyclerView field.
    this.scorecardsRecyclerView = scorecardsRv;
    this.toolbar = toolbar;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScorecardsListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Since attachToRoot is false, parent only supplies layout params. A true attachToParent needs
    // a non-null parent, because the root is added through parent.addView.
    View root = inflater.inflate(R.layout.fragment_scorecards_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScorecardsListBinding bind(@NonNull View rootView) {
    // The first missing required child leaves the block and is reported by its resource name.
    int id;
    missingId: {
      id = R.id.description;
      TextView description = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.request_info_scorecards_ratings;
      // The found view must be a RequestInfoView. A view of another type under this id throws
      // ClassCastException instead of the missing-view error.
      RequestInfoView requestInfoScorecardsRatings =
          (RequestInfoView) ViewBindings.findChildViewById(rootView, id);
      if (requestInfoScorecardsRatings == null) {
        break missingId;
      }

      // The root is reused as container without a lookup, so it cannot cause the break. A
      // non-ConstraintLayout root fails this cast.
      ConstraintLayout container = (ConstraintLayout) rootView;

      id = R.id.scorecards_rv;
      RecyclerView scorecardsRv = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (scorecardsRv == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // If description and the RequestInfoView are present but scorecards_rv is not, the block
      // exits with id set to R.id.scorecards_rv, and that name is thrown.
      return new ScorecardsListBinding((ConstraintLayout) rootView, description,
          requestInfoScorecardsRatings, container, scorecardsRv, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
