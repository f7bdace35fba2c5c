/*
 * A checkbox preference whose title text may wrap onto several lines instead of being held to one
 * line when its row is bound.
 */
package com.callavio.com;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
  public CustomCheckboxPreference(Context context) {
    super(context);
  }

  public CustomCheckboxPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  @Override
  public final void onBindViewHolder(PreferenceViewHolder holder) {
    super.onBindViewHolder(holder);
    // Runs after the superclass binding, so it changes the row as already bound; if the layout has
    // no view with the platform title id, the row is left as it is.
    final TextView titleText = (TextView) holder.findViewById(android.R.id.title);
    if (titleText != null) {
      titleText.setSingleLine(false);
    }
  }
}
