/*
 * A preference category with a custom layout whose progress bar is shown or hidden on each bind
 * according to showProgress.
 */
package com.quavofen.ndconnect;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;

@Deprecated
public class ProgressCategory extends PreferenceCategory {
	private boolean showProgress = false;
	public ProgressCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(R.layout.preference_progress_category);
	}
	@Override
	public void onBindView(View view) {
		super.onBindView(view);
		View progressbar = view.findViewById(R.id.scanning_progress);
		int visibility;
		if (showProgress) {
			visibility = View.VISIBLE;
		} else {
			// INVISIBLE rather than GONE keeps the bar's space, so the layout does not shift.
			visibility = View.INVISIBLE;
		}
		progressbar.setVisibility(visibility);
	}
}
