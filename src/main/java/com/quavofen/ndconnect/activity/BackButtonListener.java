/*
 * Click handler for going back: it hands off to the activity's backListener when one is set, and
 * otherwise finishes the activity.
 */
package com.quavofen.ndconnect.activity;

import android.view.View;

class BackButtonListener implements android.view.View.OnClickListener {

	final FileListActivity activity;

	BackButtonListener(FileListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		if (activity.backListener != null) {
			activity.backListener.onNegative();
		} else {
			activity.finish();
		}
	}
}
