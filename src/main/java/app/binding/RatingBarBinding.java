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
 * rate_1    | TextView
 * rate_2    | TextView
 * rate_3    | TextView
 * rate_4    | TextView
 * rate_5    | TextView
 * </pre>
 */
public final class RatingBarBinding {
  /**
   * This is the parent passed to inflate, or whatever view was given to bind.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final TextView rate1;

  @NonNull
  public final TextView rate2;

  @NonNull
  public final TextView rate3;

  @NonNull
  public final TextView rate4;

  @NonNull
  public final TextView rate5;

  private RatingBarBinding(@NonNull View rootView, @NonNull TextView rate1, @NonNull TextView rate2,
      @NonNull TextView rate3, @NonNull TextView rate4, @NonNull TextView rate5) {
    this.rootView = rootView;
    this.rate1 = rate1;
    this.rate2 = rate2;
    this.rate3 = rate3;
    this.rate4 = rate4;
    this.rate5 = rate5;
  }

  /**
   * Inflates {@link View Views} for the supplied parent {@link ViewGroup} from the given layout resource.
   *
   * @param inflater the layout inflater to inflate the given layout resource
   * @param parent the parent to link with the inflated views
   * @return a new {@link RatingBarBinding} containing references to all appropriately IDed {@link View Views}
   * @throws NullPointerException if {@code parent} is {@code null}
   */
  @NonNull
  public static RatingBarBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
      // The layout is inflated straight into parent. A null parent fails here with the message
      // "parent" before any inflation work.
      Objects.requireNonNull(parent, "parent");
      // With a non-null root and no attach flag, inflate adds the five rate views directly to
      // parent.
      inflater.inflate(R.layout.gong_rating_bar, parent);
    // The rate views now live under parent, so parent is bound and becomes rootView.
    return RatingBarBinding.bind(parent);
  }

  /**
   * Binds the supplied {@link View} to a new instance of {@link RatingBarBinding}.
   *
   * @param rootView the root {@link View} to bind
   * @return a new instance of {@link RatingBarBinding} bound to the supplied rootView
   * @throws NullPointerException if a required view is missing
   */
  @NonNull
  public static RatingBarBinding bind(@NonNull View rootView) {
    // The first missing required child leaves the block and is reported by its resource name.
    int id;
    missingId: {
      // rate_1 through rate_5 are checked in order. If several are missing, the lowest-numbered
      // one is reported.
      id = R.id.rate_1;
      // A view with a rate ID that is not a TextView throws ClassCastException instead of the
      // missing-view exception.
      TextView rate1 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (rate1 == null) {
        break missingId;
      }

      id = R.id.rate_2;
      TextView rate2 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (rate2 == null) {
        break missingId;
      }

      id = R.id.rate_3;
      TextView rate3 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (rate3 == null) {
        break missingId;
      }

      id = R.id.rate_4;
      TextView rate4 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (rate4 == null) {
        break missingId;
      }

      id = R.id.rate_5;
      TextView rate5 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (rate5 == null) {
        break missingId;
      }

      return new RatingBarBinding(rootView, rate1, rate2, rate3, rate4, rate5);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
