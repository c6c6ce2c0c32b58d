/*
 * Binds a scorecard list row with these parts: an icon, a name and a question count; an arrow
 * image; layouts named content, rated scorecard and score; and a rating date, a comment, and
 * numeric and star scores. inflate builds the row and passes it to bind. bind runs twelve lookups
 * in a fixed order and throws with the resource name of the first id it cannot find. It calls the
 * constructor only when all twelve succeed, so no field of a live instance is null.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import io.gong.mobileapp.R;

public final class ScorecardsRvItemBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView arrowImage;

  @NonNull
  public final LinearLayout contentView;

  @NonNull
  public final View divider;

  /**
   * findChildViewById matches by id alone, so the fields say nothing about how ratedScorecard,
   * contentView and scoreLayout nest inside one another.
   */
  @NonNull
  public final LinearLayout ratedScorecard;

  @NonNull
  public final LinearLayout scoreLayout;

  @NonNull
  public final ImageView scorecardIcon;

  @NonNull
  public final TextView scorecardName;

  @NonNull
  public final TextView scorecardQuestionsNumber;

  @NonNull
  public final TextView scorecardRatingComment;

  @NonNull
  public final TextView scorecardRatingDate;

  /**
   * container points at the same ConstraintLayout that getRoot returns.
   */
  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final TextView totalScoreNumeric;

  @NonNull
  public final RatingBar totalScoreStars;

  private ScorecardsRvItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView arrowImage, @NonNull LinearLayout contentView, @NonNull View divider,
      @NonNull LinearLayout ratedScorecard, @NonNull LinearLayout scoreLayout,
      @NonNull ImageView scorecardIcon, @NonNull TextView scorecardName,
      @NonNull TextView scorecardQuestionsNumber, @NonNull TextView scorecardRatingComment,
      @NonNull TextView scorecardRatingDate, @NonNull ConstraintLayout container,
      @NonNull TextView totalScoreNumeric, @NonNull RatingBar totalScoreStars) {
    this.rootView = rootView;
    this.arrowImage = arrowImage;
    this.contentView = contentView;
    this.divider = divider;
    this.ratedScorecard = ratedScorecard;
    this.scoreLayout = scoreLayout;
    this.scorecardIcon = scorecardIcon;
    this.scorecardName = scorecardName;
    this.scorecardQuestionsNumber = scorecardQuestionsNumber;
    this.scorecardRatingComment = scorecardRatingComment;
    this.scorecardRatingDate = scorecardRatingDate;
    this.container = container;
    this.totalScoreNumeric = totalScoreNumeric;
    this.totalScoreStars = totalScoreStars;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScorecardsRvItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is created detached and then added by hand if requested. The parent passed in must
    // be non-null in that case.
    View root = inflater.inflate(R.layout.scorecards_rv_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScorecardsRvItemBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.arrow;
      ImageView arrowImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (arrowImage == null) {
        break missingId;
      }

      id = R.id.content_view;
      LinearLayout contentView = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (contentView == null) {
        break missingId;
      }

      id = R.id.divider;
      // R.id.divider is also looked up by other bindings in this package. Each search is limited
      // to its own rootView, so the shared id does not clash. The plain View type means no cast
      // can fail here.
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.rated_scorecard;
      LinearLayout ratedScorecard = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (ratedScorecard == null) {
        break missingId;
      }

      id = R.id.score_layout;
      LinearLayout scoreLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (scoreLayout == null) {
        break missingId;
      }

      id = R.id.scorecard_icon;
      ImageView scorecardIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (scorecardIcon == null) {
        break missingId;
      }

      id = R.id.scorecard_name;
      TextView scorecardName = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (scorecardName == null) {
        break missingId;
      }

      id = R.id.scorecard_questions_number;
      TextView scorecardQuestionsNumber = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (scorecardQuestionsNumber == null) {
        break missingId;
      }

      id = R.id.scorecard_rating_comment;
      TextView scorecardRatingComment = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (scorecardRatingComment == null) {
        break missingId;
      }

      id = R.id.scorecard_rating_date;
      TextView scorecardRatingDate = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (scorecardRatingDate == null) {
        break missingId;
      }

      // container is the root cast to ConstraintLayout. This step neither changes id nor can break
      // out of the block.
      ConstraintLayout container = (ConstraintLayout) rootView;

      id = R.id.total_score_numeric;
      TextView totalScoreNumeric = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (totalScoreNumeric == null) {
        break missingId;
      }

      id = R.id.total_score_stars;
      RatingBar totalScoreStars = (RatingBar) ViewBindings.findChildViewById(rootView, id);
      if (totalScoreStars == null) {
        break missingId;
      }

      return new ScorecardsRvItemBinding((ConstraintLayout) rootView, arrowImage, contentView,
          divider, ratedScorecard, scoreLayout, scorecardIcon, scorecardName,
          scorecardQuestionsNumber, scorecardRatingComment, scorecardRatingDate, container,
          totalScoreNumeric, totalScoreStars);
    }
    // Example: if every lookup through scorecard_rating_date succeeds but total_score_numeric
    // fails, id is R.id.total_score_numeric here. The thrown message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
