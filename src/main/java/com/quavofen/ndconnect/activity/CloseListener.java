/*
 * Confirmation callback: when the user confirms, onConfirm finishes the FileListActivity it was
 * built with.
 */
package com.quavofen.ndconnect.activity;

import com.quavofen.ndconnect.util.ConfirmListener;

class CloseListener implements ConfirmListener {

	final FileListActivity activity;

	CloseListener(FileListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onConfirm() {
		activity.finish();
	}
}
