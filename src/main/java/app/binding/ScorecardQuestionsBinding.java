/*
 * Gives typed access to the scorecard questions screen: the reviewer, date and comment texts, a
 * divider, the score area with numeric and star totals, a questions recycler view and a toolbar.
 * inflate creates the tree and always passes its root to bind. bind resolves eleven children in a
 * fixed order and stops at the first that is absent. It then throws with that child's resource
 * name, or returns one holder whose public fields stay fixed for its lifetime.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import io.gong.mobileapp.R;
import androidx.viewbinding.ViewBindings;

public final class ScorecardQuestionsBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView date;

  @NonNull
  public final View divider;

  @NonNull
  public final TextView feedbackBy;

  @NonNull
  public final RecyclerView questionsRecyclerView;

  @NonNull
  public final ConstraintLayout ratedLayout;

  @NonNull
  public final TextView reviewerComment;

  @NonNull
  public final TextView reviewerFullName;

  @NonNull
  public final LinearLayout scoreLayout;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView totalScoreNumeric;

  @NonNull
  public final RatingBar totalScoreStars;

  private ScorecardQuestionsBinding(@NonNull ConstraintLayout rootView, @NonNull TextView date,
      @NonNull View divider, @NonNull TextView feedbackBy,
      @NonNull RecyclerView questionsRecyclerView, @NonNull ConstraintLayout ratedLayout,
      @NonNull TextView reviewerComment, @NonNull TextView reviewerFullName,
      @NonNull LinearLayout scoreLayout, @NonNull ConstraintLayout container,
      @NonNull Toolbar toolbar, @NonNull TextView totalScoreNumeric,
      @NonNull RatingBar totalScoreStars) {
    this.rootView = rootView;
    this.date = date;
    this.divider = divider;
    this.feedbackBy = feedbackBy;
    this.questionsRecyclerView = questionsRecyclerView;
    this.ratedLayout = ratedLayout;
    this.reviewerComment = reviewerComment;
    this.reviewerFullName = reviewerFullName;
    this.scoreLayout = scoreLayout;
    this.container = container;
    this.toolbar = toolbar;
    this.totalScoreNumeric = totalScoreNumeric;
    this.totalScoreStars = totalScoreStars;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    // This is the same object stored in container, since bind passes the root for both.
    return rootView;
  }

  @NonNull
  public static ScorecardQuestionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so parent only shapes the root's layout params. A true attachToParent
    // requires a non-null parent for the parent.addView call below.
    View root = inflater.inflate(R.layout.fragment_scorecard_questions_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScorecardQuestionsBinding bind(@NonNull View rootView) {
    // The first missing required child leaves the block and is reported by its resource name.
    int id;
    missingId: {
      // The lookups run in field order, and the first failure ends the search. For example, if the
      // date is present but both feedback_by and toolbar are missing, id equals R.id.feedback_by
      // at the break, so feedback_by is the only id named.
      id = R.id.date;
      TextView date = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (date == null) {
        break missingId;
      }

      id = R.id.divider;
      // divider is kept as a plain View with no cast, so any view type under this id is accepted.
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.feedback_by;
      TextView feedbackBy = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (feedbackBy == null) {
        break missingId;
      }

      id = R.id.questions_rv;
      RecyclerView questionsRecyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (questionsRecyclerView == null) {
        break missingId;
      }

      id = R.id.rated_layout;
      // A view with this id that is not a ConstraintLayout throws ClassCastException from the
      // cast, not the missing-view exception.
      ConstraintLayout ratedLayout = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (ratedLayout == null) {
        break missingId;
      }

      id = R.id.reviewer_comment;
      TextView reviewerComment = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (reviewerComment == null) {
        break missingId;
      }

      id = R.id.reviewer_full_name;
      TextView reviewerFullName = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (reviewerFullName == null) {
        break missingId;
      }

      id = R.id.score_layout;
      LinearLayout scoreLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (scoreLayout == null) {
        break missingId;
      }

      // container is the root cast to ConstraintLayout and is never searched for, so it cannot be
      // reported missing.
      ConstraintLayout container = (ConstraintLayout) rootView;

      id = R.id.toolbar;
      Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.total_score_numeric;
      TextView totalScoreNumeric = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (totalScoreNumeric == null) {
        break missingId;
      }

      id = R.id.total_score_stars;
      // total_score_stars must be an android.widget.RatingBar. A view of another type under this
      // id fails the cast.
      RatingBar totalScoreStars = (RatingBar) ViewBindings.findChildViewById(rootView, id);
      if (totalScoreStars == null) {
        break missingId;
      }

      // All eleven lookups succeeded, so every @NonNull field of the new holder refers to a real
      // view.
      return new ScorecardQuestionsBinding((ConstraintLayout) rootView, date, divider, feedbackBy,
          questionsRecyclerView, ratedLayout, reviewerComment, reviewerFullName, scoreLayout,
          container, toolbar, totalScoreNumeric, totalScoreStars);
    }
    // The name comes from the last id assigned, which is the one whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
