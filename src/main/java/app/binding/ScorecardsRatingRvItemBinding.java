/*
 * Binds a rating card whose root is a CardView. It exposes the reviewer's name, avatar text and
 * comment, the date, the scorecard name, a numeric and a star total score, a visibility label, and
 * the layouts that group them. inflate creates the card from its layout and passes it to bind.
 * bind fetches twelve children by id in a fixed order and throws on the first one that is absent.
 * The private constructor is reached only from that complete path, so it never receives a partial
 * set.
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
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import io.gong.mobileapp.R;

public final class ScorecardsRatingRvItemBinding {
  /**
   * Here the root is a CardView rather than a ConstraintLayout, so getRoot returns that type and
   * callers get card-specific methods directly.
   */
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ConstraintLayout activityItemLayout;

  @NonNull
  public final TextView date;

  @NonNull
  public final View divider;

  /**
   * reviewerAvatar is typed as a TextView, not an image view, so whatever the avatar shows is set
   * as text.
   */
  @NonNull
  public final TextView reviewerAvatar;

  @NonNull
  public final TextView reviewerComment;

  @NonNull
  public final TextView reviewerName;

  @NonNull
  public final LinearLayout scoreLayout;

  @NonNull
  public final TextView scorecardName;

  /**
   * container is the same CardView object as rootView; it is exposed as a public field, while
   * rootView is reached through getRoot.
   */
  @NonNull
  public final CardView container;

  @NonNull
  public final ConstraintLayout topLayout;

  @NonNull
  public final TextView totalScoreNumeric;

  @NonNull
  public final RatingBar totalScoreStars;

  @NonNull
  public final TextView visibilityText;

  private ScorecardsRatingRvItemBinding(@NonNull CardView rootView,
      @NonNull ConstraintLayout activityItemLayout, @NonNull TextView date, @NonNull View divider,
      @NonNull TextView reviewerAvatar, @NonNull TextView reviewerComment,
      @NonNull TextView reviewerName, @NonNull LinearLayout scoreLayout,
      @NonNull TextView scorecardName, @NonNull CardView container,
      @NonNull ConstraintLayout topLayout, @NonNull TextView totalScoreNumeric,
      @NonNull RatingBar totalScoreStars, @NonNull TextView visibilityText) {
    this.rootView = rootView;
    this.activityItemLayout = activityItemLayout;
    this.date = date;
    this.divider = divider;
    this.reviewerAvatar = reviewerAvatar;
    this.reviewerComment = reviewerComment;
    this.reviewerName = reviewerName;
    this.scoreLayout = scoreLayout;
    this.scorecardName = scorecardName;
    this.container = container;
    this.topLayout = topLayout;
    this.totalScoreNumeric = totalScoreNumeric;
    this.totalScoreStars = totalScoreStars;
    this.visibilityText = visibilityText;
  }

  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ScorecardsRatingRvItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by hand after inflation, with parent supplying layout params only. A null
    // parent combined with attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.scorecards_rating_rv_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScorecardsRatingRvItemBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // The field activityItemLayout is read from the id activity_rv_item_relative_layout. The two
      // names differ, so search by the id when editing the layout.
      id = R.id.activity_rv_item_relative_layout;
      ConstraintLayout activityItemLayout = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (activityItemLayout == null) {
        break missingId;
      }

      id = R.id.date;
      TextView date = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (date == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.reviewer_avatar;
      TextView reviewerAvatar = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (reviewerAvatar == null) {
        break missingId;
      }

      id = R.id.reviewer_comment;
      TextView reviewerComment = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (reviewerComment == null) {
        break missingId;
      }

      id = R.id.reviewer_name;
      TextView reviewerName = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (reviewerName == null) {
        break missingId;
      }

      id = R.id.score_layout;
      LinearLayout scoreLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (scoreLayout == null) {
        break missingId;
      }

      id = R.id.scorecard_name;
      TextView scorecardName = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (scorecardName == null) {
        break missingId;
      }

      // No lookup happens for container, and id keeps the previous value. The cast needs the
      // layout's root to be a CardView, or it throws ClassCastException.
      CardView container = (CardView) rootView;

      id = R.id.top_layout;
      ConstraintLayout topLayout = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (topLayout == null) {
        break missingId;
      }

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

      id = R.id.visibility;
      TextView visibilityText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (visibilityText == null) {
        break missingId;
      }

      return new ScorecardsRatingRvItemBinding((CardView) rootView, activityItemLayout, date,
          divider, reviewerAvatar, reviewerComment, reviewerName, scoreLayout, scorecardName,
          container, topLayout, totalScoreNumeric, totalScoreStars, visibilityText);
    }
    // Example: if date is found but divider is not, id holds R.id.divider on reaching this line.
    // The exception message ends with that id's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
