/*
 * Starts the copy task that fits the source and destination types held in TransferMachine's
 * fields, and lets that task pause for a user decision. A worker thread posts a dialog request to
 * the fragment's handler and then blocks on a shared monitor. The UI-side methods store the chosen
 * action in userAction, or step the file iterator back for a retry, and then wake the worker. Wifi
 * and wake locks are created here but are not acquired in this class.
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
import com.quavofen.ndconnect.provider.FileEntry;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.NetworkClient;

import java.util.ListIterator;

public class CopyMachine extends TransferMachine {
	/**
	 * A single static monitor shared by every CopyMachine, on which waitForUser and wakeUser pair
	 * up. notify() does not queue, so a wakeUser that runs before the worker has started waiting
	 * has no effect.
	 */
	private static String watchDogLock = "copy_watch_dog";

	WifiManager.WifiLock wifiLock;
	PowerManager.WakeLock wakeLock;
	
	/**
	 * Decision code the worker reads after waitForUser returns: 1 ignore error, 2 overwrite, 3
	 * skip, 4 abort.
	 */
	int userAction;
	/**
	 * Walks the files being copied; retryCurrent steps it back so the current entry is taken
	 * again.
	 */
	ListIterator<FileEntry> fileIterator;
	
	private AsyncTask currentTask;
	
	public CopyMachine(Context context, NetworkClient callback) {
		this.context = context;
		this.callback = callback;
	    WifiManager wm = (WifiManager)this.context.getSystemService(Context.WIFI_SERVICE);
	    // Not reference counted, so one release() undoes any number of acquire() calls; the wake
	    // lock below is set the same way.
	    wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Copy-WifiLock");
	    wifiLock.setReferenceCounted(false);
	    
	    PowerManager power = (PowerManager)this.context.getSystemService(Context.POWER_SERVICE);
	    wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Copy-WakeLock");
		wakeLock.setReferenceCounted(false);
	}
	
	public void startCopy(StorageBrowserFragment storageMonitor) {
		NdLog.logDebug("CopyMachine", "mSourceType: "+String.valueOf(sourceType));
		NdLog.logDebug("CopyMachine", "mSourceUID: "+sourceUid);
		NdLog.logDebug("CopyMachine", "mSourceIP: "+sourceIp);
		NdLog.logDebug("CopyMachine", "mSourcePort: "+sourcePort);
		NdLog.logDebug("CopyMachine", "mSourceDir: "+sourceDir);
		NdLog.logDebug("CopyMachine", "mSourcePartition: "+sourcePartition);
		
		NdLog.logDebug("CopyMachine", "mDestType: "+String.valueOf(destType));
		NdLog.logDebug("CopyMachine", "mDestUID: "+destUid);
		NdLog.logDebug("CopyMachine", "mDestIP: "+destIp);
		NdLog.logDebug("CopyMachine", "mDestPort: "+destPort);
		NdLog.logDebug("CopyMachine", "mDestDir: "+destDir);
		NdLog.logDebug("CopyMachine", "mDestPartition: "+destPartition);
		
		// type 0 is local storage, 1 is the remote drive
		switch (sourceType) {
		case 0:
			if (destType == 0) {
				currentTask = new LocalCopyTask(this, storageMonitor);
				((LocalCopyTask)currentTask).execute();
			} else if (destType == 1) {
				currentTask = new NextDriveUploadTask(this, storageMonitor);
				((NextDriveUploadTask)currentTask).execute();
			}
			break;
		case 1:
			if (destType == 0) {
				currentTask = new NextDriveDownloadTask(this, storageMonitor);
				((NextDriveDownloadTask)currentTask).execute();
			} else if (destType == 1) {
				currentTask = new CopyTask(this, storageMonitor);
				((CopyTask)currentTask).execute();
			}
			break;
		}
	}

	private void waitForUser() {
		synchronized (watchDogLock) {
			try {
				// Blocks until resume, retryCurrent, ignoreError, overwriteFile, skipFile or
				// abortCopy calls wakeUser.
				watchDogLock.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
				// Restores the interrupt flag so that showFileError can tell the wait ended by
				// cancellation.
				Thread.currentThread().interrupt();
			}
		}
	}

	private void wakeUser() {
		synchronized (watchDogLock) {
			watchDogLock.notify();
		}
	}

	void showCopyError(Context context,
			StorageBrowserFragment storageMonitor) {
		// Posts what 0, arg1 5 with a title and text, delivered 2000 ms later. The caller then
		// blocks, so this must not run on the thread that handles storageMonitor's messages.
		Message message = storageMonitor.storageMonitor.obtainMessage(
				0, 5,
				0);
		Bundle bundle = new Bundle();
		bundle.putString("title", context.getString(R.string.error_file_copy));
		bundle.putString("msg", context.getString(R.string.ask_to_continue));

		message.setData(bundle);
		storageMonitor.storageMonitor.sendMessageDelayed(message, 2000);
		waitForUser();
	}

	public void resume() {
		wakeUser();
	}
	
	public void cancelTask() {
		// Needs a task created by an earlier startCopy. cancel(true) also interrupts a worker
		// blocked in waitForUser.
		currentTask.cancel(true);
	}

	public void retryCurrent() {
		// Moves back one step so the worker's next call to next() returns the same file again; the
		// iterator must already have been advanced.
		fileIterator.previous();
		wakeUser();
	}

	void showFileError(StorageBrowserFragment storageMonitor,
			String fileName) {
		Message message = storageMonitor.storageMonitor.obtainMessage(
				0,
				7, 0);

		Bundle bundle = new Bundle();
		bundle.putString("fileName", fileName);

		message.setData(bundle);
		storageMonitor.storageMonitor.sendMessageDelayed(message, 2000);
		waitForUser();
		if (Thread.currentThread().isInterrupted()) {
			// Cancelled while asking: leave the existing file in place.
			userAction = 3;
		}
	}

	public void ignoreError() {
		// userAction is written before the notify, and the worker re-enters the monitor
		// afterwards, so it sees the new value.
		userAction = 1;
		wakeUser();
	}

	public void overwriteFile() {
		userAction = 2;
		wakeUser();
	}

	public void skipFile() {
		userAction = 3;
		wakeUser();
	}

	public void abortCopy() {
		userAction = 4;
		wakeUser();
	}
}
