/*
 * Once a DNS change is confirmed, reconnects the cloud client and brings the launcher back to the
 * top.
 */
package com.quavofen.ndconnect;

import android.content.Intent;

import com.quavofen.ndconnect.util.ConfirmListener;

class RestartAppCallback implements ConfirmListener {
	
	final SignalingDnsTask task;

	RestartAppCallback(SignalingDnsTask task) {
		this.task = task;
	}

	@Override
	public void onConfirm() {
		task.activity.cloudClient.reconnectCloudClient();
		Intent intent = new Intent(task.activity, LauncherActivity.class);
		// CLEAR_TOP closes the screens above an existing launcher, and SINGLE_TOP reuses that
		// instance.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		task.activity.startActivity(intent);
	}
}
