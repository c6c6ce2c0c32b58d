package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import io.gong.mobileapp.R;
import androidx.viewbinding.ViewBindings;

import java.util.Objects;

/**
 * Expected id's in the inflated layout<br>
 *
 * <pre>
 *   ID      | Type
 * ----------|--------
 * no        | TextView
 * yes       | TextView
 * </pre>
 */
public final class FormYesNoBinding {
  /**
   * This is the parent passed to inflate, or whatever view was given to bind. It is never a
   * separately inflated root.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final TextView no;

  @NonNull
  public final TextView yes;

  private FormYesNoBinding(@NonNull View rootView, @NonNull TextView noOption,
      @NonNull TextView yesOption) {
    this.rootView = rootView;
    this.no = noOption;
    this.yes = yesOption;
  }

  /**
   * Inflates {@link View Views} for the supplied parent {@link ViewGroup} from the given layout resource.
   *
   * @param inflater the layout inflater to inflate the given layout resource
   * @param parent the parent to link with the inflated views
   * @return a new {@link FormYesNoBinding} containing references to all appropriately IDed {@link View Views}
   * @throws NullPointerException if {@code parent} is {@code null}
   */
  @NonNull
  public static FormYesNoBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
      // The layout is inflated straight into parent. A null parent fails here with the message
      // "parent" instead of somewhere deeper in inflation.
      Objects.requireNonNull(parent, "parent");
      // With a non-null root and no attach flag, inflate adds the layout's children to parent
      // itself.
      inflater.inflate(R.layout.form_yes_no_view, parent);
    // The yes and no views now live under parent, so parent is what gets bound and becomes the
    // binding's rootView.
    return FormYesNoBinding.bind(parent);
  }

  /**
   * Binds the supplied {@link View} to a new instance of {@link FormYesNoBinding}.
   *
   * @param rootView the root {@link View} to bind
   * @return a new instance of {@link FormYesNoBinding} bound to the supplied rootView
   * @throws NullPointerException if a required view is missing
   */
  @NonNull
  public static FormYesNoBinding bind(@NonNull View rootView) {
    // The first missing required child leaves the block and is reported by its resource name.
    int id;
    missingId: {
      // no is checked before yes, so if both are missing the message names no.
      id = R.id.no;
      TextView noOption = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (noOption == null) {
        break missingId;
      }

      id = R.id.yes;
      TextView yesOption = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (yesOption == null) {
        break missingId;
      }

      return new FormYesNoBinding(rootView, noOption, yesOption);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
