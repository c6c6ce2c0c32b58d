/*
 * Binds the scorecards_questions_footer_rv_item layout, exposing its post button and visibility
 * text. inflate builds the tree and passes it to bind. bind looks both views up in order and
 * builds the instance only when both exist; otherwise it throws with the name of the missing id.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import io.gong.mobileapp.R;

public final class ScorecardsQuestionsFooterRvItemBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button postButton;

  @NonNull
  public final TextView visibilityText;

  private ScorecardsQuestionsFooterRvItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button postButton, @NonNull TextView visibilityText) {
    this.rootView = rootView;
    this.postButton = postButton;
    this.visibilityText = visibilityText;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScorecardsQuestionsFooterRvItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false and adding afterwards still gives the root the parent's layout
    // params. parent must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.scorecards_questions_footer_rv_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScorecardsQuestionsFooterRvItemBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.post_btn;
      Button postButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (postButton == null) {
        break missingId;
      }

      id = R.id.visibility_tv;
      TextView visibilityText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (visibilityText == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout, so binding a tree with a different root type fails
      // here with a ClassCastException rather than the missing-view exception.
      return new ScorecardsQuestionsFooterRvItemBinding((ConstraintLayout) rootView, postButton,
          visibilityText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
