/*
 * Holds the context, the lock helper and the Wi-Fi and wake locks, which the unzip tasks read
 * through package access, and starts one task per request. Errors from the tasks are posted to the
 * fragment's storageMonitor handler.
 */
package com.quavofen.ndconnect.machine;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;

import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.activity.StorageBrowserFragment;
import com.quavofen.ndconnect.util.NetworkClient;

public class UnzipManager {
	
	Context context;
	NetworkClient lockHelper;
	WifiManager.WifiLock wifiLock;
	PowerManager.WakeLock wakeLock;

	public UnzipManager(Context context, NetworkClient lockHelper) {
		this.context = context;
		this.lockHelper = lockHelper;
		wifiLock = ((WifiManager)this.context.getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Unzip-WifiLock");
		// The lock is not reference-counted, so the single release in a task frees it however many
		// times it was acquired.
		wifiLock.setReferenceCounted(false);
		wakeLock = ((PowerManager)this.context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Unzip-WakeLock");
		wakeLock.setReferenceCounted(false);
	}
	
	private AsyncTask task;
	
	/**
	 * Type 0 runs UnzipTask and type 1 runs DownloadUnzipTask, both with the list index; any other
	 * type does nothing.
	 */
	public void start(int type, StorageBrowserFragment activity, int index) {
		switch (type) {
		case 0:
			((UnzipTask)(task = new UnzipTask(this, activity))).execute(index);
			break;
		case 1:
			((DownloadUnzipTask)(task = new DownloadUnzipTask(this, activity))).execute(index);
			break;
		}
	}
	
	void showError(Context context, StorageBrowserFragment activity, String errorText) {
		// Sends a message with what 0 and arg1 10, carrying title and msg, delivered after 2000
		// ms.
		Message message = activity.storageMonitor.obtainMessage(0, 10, 0);
		Bundle bundle = new Bundle();
		bundle.putString("title", context.getString(R.string.error_zip));
		bundle.putString("msg", errorText);
		message.setData(bundle);
		activity.storageMonitor.sendMessageDelayed(message, 2000);
	}
}
