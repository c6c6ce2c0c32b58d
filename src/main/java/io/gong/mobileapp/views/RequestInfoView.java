/*
 * Status panel shown in place of content: an icon, title, subtitle, a loading bar and an optional
 * action button, inflated from its own layout into this RelativeLayout. The constructor reads the
 * no-data icon and texts from XML attributes and loads default no-permission texts from resources;
 * setters can replace either set later. setRequestStatus picks the icon and texts for one
 * RequestStatus and always hides the progress bar, while OK hides the three message views.
 * setProgressBarVisible holds a show request until the bar is attached to a window.
 */
package io.gong.mobileapp.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;

import app.styleable.StyleableIds;
import app.util.AppLog;
import app.util.AppUtils;

import com.google.android.material.button.MaterialButton;

import io.gong.mobileapp.R;

public class RequestInfoView extends RelativeLayout {

  private ImageView                       imageView;
  private TextView                        titleView;
  private TextView                        subtitleView;
  private ContentLoadingProgressBar       progressBar;
  private MaterialButton                  actionButton;
  private View.OnAttachStateChangeListener pendingShowListener;

  private Drawable                        noDataIcon;
  private String                          noDataTitle;
  private String                          noDataSubTitle;
  private String                          noPermissionTitleText;
  private String                          noPermissionSubTitleText;

  public RequestInfoView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    initViews(context, attributeSet);
  }

  private void initViews(Context context, AttributeSet attributeSet) {

    LayoutInflater.from(getContext()).inflate(R.layout.request_info_view_layout, this, true);

    imageView = findViewById(R.id.image_view_request_info_icon);
    titleView = findViewById(R.id.text_view_request_info_title);
    subtitleView = findViewById(R.id.text_view_request_info_subtitle);
    progressBar = findViewById(R.id.progress_bar_request_info);
    actionButton = findViewById(R.id.button_request_info);

    TypedArray attrs = context.getTheme().obtainStyledAttributes(
        attributeSet,
        StyleableIds.requestInfoViewAttrs,
        0, 0);

    try {
      // Index 0 is read as the icon, 2 as the title and 1 as the subtitle, so the order in
      // StyleableIds.requestInfoViewAttrs must match. Missing attributes give null.
      noDataIcon = attrs.getDrawable(0);
      noDataTitle = attrs.getString(2);
      noDataSubTitle = attrs.getString(1);
    } finally {
      // recycle runs even if a read throws, returning the typed array to the system.
      attrs.recycle();
    }

    noPermissionTitleText = context.getString(io.gong.mobileapp.R.string.no_permission_title);
    noPermissionSubTitleText = context.getString(io.gong.mobileapp.R.string.no_permission_subtitle);

  }

  /**
   * show() only runs once the bar is attached. Before that it waits for the first attach, then
   * unregisters itself so it fires once. Hiding is immediate and drops a pending show.
   */
  public void setProgressBarVisible(boolean isVisible) {
    if (isVisible) {
      if (progressBar.isAttachedToWindow()) {
        progressBar.show();
      } else {
        // Drops a listener left by an earlier call so repeated calls before attach leave only one.
        progressBar.removeOnAttachStateChangeListener(pendingShowListener);
        pendingShowListener =
            new View.OnAttachStateChangeListener() {
              @Override
              public void onViewAttachedToWindow(View v) {
                progressBar.removeOnAttachStateChangeListener(this);
                pendingShowListener = null;
                progressBar.show();
              }
              @Override
              public void onViewDetachedFromWindow(View v) {}
            };
        progressBar.addOnAttachStateChangeListener(pendingShowListener);
      }
    } else {
      // Also cancels a show that is still waiting for attach.
      progressBar.removeOnAttachStateChangeListener(pendingShowListener);
      pendingShowListener = null;
      progressBar.hide();
    }
  }

  /**
   * Each call first makes the three message views visible and stops loading, so nothing from the
   * previous status carries over; only OK hides them again.
   */
  public void setRequestStatus(RequestStatus requestStatus) {
    imageView.setVisibility(View.VISIBLE);
    titleView.setVisibility(View.VISIBLE);
    subtitleView.setVisibility(View.VISIBLE);
    setProgressBarVisible(false);
    // Default image shared by ERROR while connected and by NO_PERMISSION.
    int resourceId = R.drawable.dog_something_wrong;
    switch (requestStatus) {
      case ERROR:
        boolean isNoInternet = false;
        // Connectivity is checked at the moment the status is set, so an error set while offline
        // shows the no-network texts.
        if (!AppUtils.isNetworkConnected(getContext())) {
          isNoInternet = true;
          resourceId = R.drawable.dog_no_internet;
        }
        imageView.setImageResource(resourceId);
        titleView.setText(isNoInternet ? R.string.no_network_title : R.string.something_wrong_title);
        subtitleView.setText(isNoInternet ? R.string.no_network_subtitle : R.string.something_wrong_subtitle);
        break;
      case NO_PERMISSION:
        imageView.setImageResource(resourceId);
        titleView.setText(noPermissionTitleText);
        subtitleView.setText(noPermissionSubTitleText);
        break;
      case NO_LICENSE:
        imageView.setImageResource(R.drawable.dog_no_license);
        titleView.setText(io.gong.mobileapp.R.string.no_license_deals_title);
        subtitleView.setText(io.gong.mobileapp.R.string.no_license_deals_subtitle);
        break;
      case NO_DATA:
        // Uses the values from XML or the setNoData* calls; a null icon or text leaves that view
        // empty.
        imageView.setImageDrawable(noDataIcon);
        titleView.setText(noDataTitle);
        subtitleView.setText(noDataSubTitle);
        break;
      case OK:
        imageView.setVisibility(View.GONE);
        titleView.setVisibility(View.GONE);
        subtitleView.setVisibility(View.GONE);
        break;
      // Logs and leaves the message views visible with their previous content.
      default:
        AppLog.error("Got unknown RequestStatus: " + requestStatus);
        break;
    }
  }

  public void setButtonVisible(boolean isVisible) {
    int visibility = View.GONE;
    if (isVisible) {
      visibility = View.VISIBLE;
    }
    actionButton.setVisibility(visibility);
  }

  public void setButtonClickListener(OnButtonClickListener listener) {
    // The method reference adapts this interface to View.OnClickListener; a later call replaces
    // the earlier listener.
    actionButton.setOnClickListener(listener::onClick);
  }

  public void setImageResource(int resId) {
    imageView.setImageResource(resId);
  }

  /**
   * This and the next three setters only store text; it appears on the next setRequestStatus with
   * the matching status.
   */
  public void setNoDataSubTitle(int subTitleId) {
    noDataSubTitle = getResources().getString(subTitleId);
  }

  public void setNoDataTitle(int titleId) {
    noDataTitle = getResources().getString(titleId);
  }

  public void setNoPermissionSubTitle(int subTitleId) {
    noPermissionSubTitleText = getResources().getString(subTitleId);
  }

  public void setNoPermissionTitle(int titleId) {
    noPermissionTitleText = getResources().getString(titleId);
  }

  /**
   * setSubTitle and setTitle change the visible text directly; any later setRequestStatus other
   * than OK overwrites it.
   */
  public void setSubTitle(CharSequence subTitle) {
    subtitleView.setText(subTitle);
  }

  public void setTitle(CharSequence title) {
    titleView.setText(title);
  }

  public enum RequestStatus {
    ERROR, NO_PERMISSION, NO_LICENSE, NO_DATA, OK
  }

  public interface OnButtonClickListener {
    void onClick(View view);
  }

}
