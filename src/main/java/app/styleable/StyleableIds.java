package app.styleable;

import io.gong.mobileapp.R;

/**
 * Attribute sets read by the app's custom views. Each array is the one aapt makes for the view's
 * declare-styleable (res/values/attrs_views.xml), so its indexes are those the views read.
 */
public final class StyleableIds {

  /** RequestInfoView: 0 noDataIcon, 1 noDataSubtitle, 2 noDataTitle. */
  public static final int[] requestInfoViewAttrs = R.styleable.RequestInfoView;

  private StyleableIds() {
  }
}
