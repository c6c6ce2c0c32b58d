/*
 * Gives typed access to a scorecard question row: ten child views found by id, plus the root. The
 * children include several answer widgets side by side: a yes/no view, a rating bar, an open text
 * input, and labels for the question, skipped state, N/A and overall score. inflate builds the row
 * from its layout and passes it to bind. bind walks the ids in a fixed order, stops at the first
 * one with no matching view, and throws. A constructed binding therefore has every field filled.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import io.gong.mobileapp.R;
import io.gong.mobileapp.views.FormYesNoView;
import io.gong.mobileapp.views.GongRatingBar;

public final class ScorecardsQuestionsRvItemBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView addComment;

  @NonNull
  public final FormYesNoView booleanAnswer;

  @NonNull
  public final ConstraintLayout bottomLayout;

  @NonNull
  public final View divider;

  @NonNull
  public final TextView naText;

  @NonNull
  public final EditText openAnswerInput;

  @NonNull
  public final TextView overallScore;

  @NonNull
  public final TextView question;

  @NonNull
  public final GongRatingBar rangeScoreBar;

  /**
   * container refers to the same ConstraintLayout as rootView, so changes through either one
   * affect the same view.
   */
  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final TextView skippedQuestion;

  private ScorecardsQuestionsRvItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView addComment, @NonNull FormYesNoView booleanAnswer,
      @NonNull ConstraintLayout bottomLayout, @NonNull View divider, @NonNull TextView naText,
      @NonNull EditText openAnswerInput, @NonNull TextView overallScore,
      @NonNull TextView question, @NonNull GongRatingBar rangeScoreBar,
      @NonNull ConstraintLayout container, @NonNull TextView skippedQuestion) {
    this.rootView = rootView;
    this.addComment = addComment;
    this.booleanAnswer = booleanAnswer;
    this.bottomLayout = bottomLayout;
    this.divider = divider;
    this.naText = naText;
    this.openAnswerInput = openAnswerInput;
    this.overallScore = overallScore;
    this.question = question;
    this.rangeScoreBar = rangeScoreBar;
    this.container = container;
    this.skippedQuestion = skippedQuestion;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScorecardsQuestionsRvItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets parent only for layout params; attaching is done by hand below. That call
    // needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.scorecards_questions_rv_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScorecardsQuestionsRvItemBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.add_comment;
      TextView addComment = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (addComment == null) {
        break missingId;
      }

      id = R.id.boolean_answer;
      FormYesNoView booleanAnswer = (FormYesNoView) ViewBindings.findChildViewById(rootView, id);
      if (booleanAnswer == null) {
        break missingId;
      }

      id = R.id.bottom_layout;
      ConstraintLayout bottomLayout = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (bottomLayout == null) {
        break missingId;
      }

      id = R.id.divider;
      // divider is kept as a plain View, so no cast is made and a view of any type with that id
      // satisfies the check.
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.na;
      TextView naText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (naText == null) {
        break missingId;
      }

      id = R.id.open_answer;
      EditText openAnswerInput = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (openAnswerInput == null) {
        break missingId;
      }

      id = R.id.overall_score;
      TextView overallScore = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (overallScore == null) {
        break missingId;
      }

      id = R.id.question;
      TextView question = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (question == null) {
        break missingId;
      }

      id = R.id.range_score;
      GongRatingBar rangeScoreBar = (GongRatingBar) ViewBindings.findChildViewById(rootView, id);
      if (rangeScoreBar == null) {
        break missingId;
      }

      // The root is reused as container with no lookup and no update of id. The cast requires the
      // layout's root to be a ConstraintLayout.
      ConstraintLayout container = (ConstraintLayout) rootView;

      id = R.id.skipped_question;
      TextView skippedQuestion = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (skippedQuestion == null) {
        break missingId;
      }

      return new ScorecardsQuestionsRvItemBinding((ConstraintLayout) rootView, addComment,
          booleanAnswer, bottomLayout, divider, naText, openAnswerInput, overallScore, question,
          rangeScoreBar, container, skippedQuestion);
    }
    // Example: if every view through question exists but range_score does not, the block exits
    // with id equal to R.id.range_score. getResourceName turns that id into the full resource name
    // appended to "Missing required view with ID: ".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
