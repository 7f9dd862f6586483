/*
 * Click handler that closes the LocalEntryActivity it was built with, whatever view was clicked.
 */
package com.quavofen.ndconnect.activity;

import android.view.View;

class LocalCloseClickListener implements View.OnClickListener {

	final LocalEntryActivity activity;

	LocalCloseClickListener(LocalEntryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.finish();
	}
}
