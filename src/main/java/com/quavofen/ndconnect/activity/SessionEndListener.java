/*
 * Cancel callback that tears down in order: release the session, close the connection, then finish
 * the activity.
 */
package com.quavofen.ndconnect.activity;

import com.quavofen.ndconnect.util.CancelCallback;

class SessionEndListener implements CancelCallback {

	final FileListActivity activity;
	SessionEndListener(FileListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel() {
		activity.releaseSession();
		activity.closeConnection();
		activity.finish();
	}
}
