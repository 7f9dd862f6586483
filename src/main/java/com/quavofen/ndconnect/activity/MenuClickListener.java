/*
 * Click handler that opens the activity's menu, anchored to the menu image inside the action bar's
 * custom view.
 */
package com.quavofen.ndconnect.activity;

import android.view.View;

import com.quavofen.ndconnect.R;

class MenuClickListener implements View.OnClickListener {

	final FileListActivity activity;

	MenuClickListener(FileListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.showMenu(
				activity
				.getActionBar().getCustomView().findViewById(R.id.imageview_menu));
	}
}
