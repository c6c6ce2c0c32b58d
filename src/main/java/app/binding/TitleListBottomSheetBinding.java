/*
 * Binds a bottom sheet layout that holds a title text and a ListView of items. inflate builds it
 * and hands it to bind. bind requires both views and otherwise throws with the missing id's
 * resource name.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import io.gong.mobileapp.R;

public final class TitleListBottomSheetBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ListView itemsList;

  @NonNull
  public final TextView titleText;

  private TitleListBottomSheetBinding(@NonNull ConstraintLayout rootView,
      @NonNull ListView itemsList, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.itemsList = itemsList;
    this.titleText = titleText;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TitleListBottomSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Detached inflation keeps the parent's layout params. The manual add that follows needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.title_list_bottom_sheet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TitleListBottomSheetBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.items_lv;
      ListView itemsList = (ListView) ViewBindings.findChildViewById(rootView, id);
      if (itemsList == null) {
        break missingId;
      }

      id = R.id.title_tv;
      TextView titleText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // The root cast assumes the layout's top view is a ConstraintLayout; any other root type
      // throws ClassCastException here.
      return new TitleListBottomSheetBinding((ConstraintLayout) rootView, itemsList, titleText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
