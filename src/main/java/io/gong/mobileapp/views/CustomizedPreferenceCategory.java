/*
 * Preference category header whose title text is colored with the app's gray_90 color each time
 * the row is bound. The library's binding runs first so the color is not overwritten. The three
 * constructors forward to the matching PreferenceCategory constructors.
 */
package io.gong.mobileapp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceViewHolder;

import androidx.core.content.res.ResourcesCompat;

public class CustomizedPreferenceCategory extends PreferenceCategory {

  public CustomizedPreferenceCategory(Context context) {
    super(context);
  }

  public CustomizedPreferenceCategory(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CustomizedPreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  public void onBindViewHolder(PreferenceViewHolder holder) {
    super.onBindViewHolder(holder);
    ((TextView)holder.findViewById(android.R.id.title)).setTextColor(
        ResourcesCompat.getColor(getContext().getResources(), io.gong.mobileapp.R.color.gong_gray_90, null));
  }
}
