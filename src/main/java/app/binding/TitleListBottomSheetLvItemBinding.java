/*
 * Binds the row layout for a bottom sheet list, which holds a single text view. inflate creates
 * the row, and bind looks that one view up, throwing with its resource name if it is absent.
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

public final class TitleListBottomSheetLvItemBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView visibilityItemText;

  private TitleListBottomSheetLvItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView visibilityItemText) {
    this.rootView = rootView;
    this.visibilityItemText = visibilityItemText;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TitleListBottomSheetLvItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The row is inflated without attaching so that parent only sets layout params. If
    // attachToParent is true, parent must not be null.
    View root = inflater.inflate(R.layout.title_list_bottom_sheet_lv_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TitleListBottomSheetLvItemBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.visibility_item_tv;
      TextView visibilityItemText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (visibilityItemText == null) {
        break missingId;
      }

      return new TitleListBottomSheetLvItemBinding((ConstraintLayout) rootView,
          visibilityItemText);
    }
    // With a single lookup, the only id that can reach this line is R.id.visibility_item_tv.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
