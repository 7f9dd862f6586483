/*
 * Does for the zip side what the unzip manager does: it holds the context, the lock helper and
 * non-reference-counted Wi-Fi and wake locks for its tasks. It starts one task for the selected
 * indices and posts errors to the fragment's storageMonitor.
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

import java.util.List;

public class ZipManager {
	
	Context context;
	NetworkClient lockHelper;
	WifiManager.WifiLock wifiLock;
	PowerManager.WakeLock wakeLock;

	public ZipManager(Context context, NetworkClient lockHelper) {
		this.context = context;
		this.lockHelper = lockHelper;
		wifiLock = ((WifiManager)this.context.getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Zip-WifiLock");
		// Because the lock is not reference-counted, one release frees it whatever the acquire
		// count.
		wifiLock.setReferenceCounted(false);
		wakeLock = ((PowerManager)this.context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Zip-WakeLock");
		wakeLock.setReferenceCounted(false);
	}
	
	private AsyncTask task;
	
	/**
	 * Type 0 executes ZipTask and type 1 executes ZipCopyTask, each with the selected indices;
	 * other types start nothing.
	 */
	public void start(int type, StorageBrowserFragment activity, List<Integer> selectedItems) {
		switch (type) {
		case 0:
			((ZipTask)(task = new ZipTask(this, activity))).execute(selectedItems);
			break;
		case 1:
			((ZipCopyTask)(task = new ZipCopyTask(this, activity))).execute(selectedItems);
			break;
		}
	}
	
	void showError(Context context, StorageBrowserFragment activity, String errorText) {
		// Builds the same error message as the unzip manager, except that arg1 is 9; it is
		// delivered after 2000 ms.
		Message message = activity.storageMonitor.obtainMessage(0, 9, 0);
		Bundle bundle = new Bundle();
		bundle.putString("title", context.getString(R.string.error_zip));
		bundle.putString("msg", errorText);
		message.setData(bundle);
		activity.storageMonitor.sendMessageDelayed(message, 2000);
	}
}
