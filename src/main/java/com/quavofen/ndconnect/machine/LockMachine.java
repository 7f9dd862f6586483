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
import com.quavofen.ndconnect.util.NetworkClient;

import java.util.List;
import java.util.ListIterator;

/**
 * Starts a lock task and holds the user's choices while it blocks. state 2 overwrites, 3 skips one
 * existing file and 4 skips all; each run starts at 0.
 */
public class LockMachine {

	private AsyncTask lockTask;
	Context context;
	WifiManager.WifiLock wifiLock;
	PowerManager.WakeLock wakeLock;
	NetworkClient config;
	ListIterator<FileEntry> pendingEntries;
	int state;
	
	/**
	 * A lock for watching specific user input
	 */
	private static String watchDogLock = "lock_watch_dog";

	public LockMachine(Context context, NetworkClient config) {
		this.context = context;
		this.config = config;

		WifiManager wifiManager = (WifiManager) this.context
				.getSystemService(Context.WIFI_SERVICE);

		wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,
				"Lock-WifiLock");
		// Not reference counted, so one release frees the lock however many acquires came before.
		wifiLock.setReferenceCounted(false);

		PowerManager powerManager = (PowerManager) this.context
				.getSystemService(Context.POWER_SERVICE);

		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"Lock-WakeLock");
		wakeLock.setReferenceCounted(false);
	}

	/**
	 * Perform lock operations
	 * 
	 * @param operation
	 *            the task to run, 0 or 1
	 * @param activity
	 *            the current activity from which this task is called
	 * @param checkedFilePositions
	 *            a list of checked position in the listview
	 * @param password
	 *            the password for the lock file
	 */
	public void startLock(int operation, StorageBrowserFragment activity,
			List<Integer> checkedFilePositions, String password) {
		// Any operation other than 0 or 1 starts nothing and leaves lockTask unchanged.
		switch (operation) {
		case 0:
			lockTask = new LockTask(this, activity);
			((LockTask) lockTask).execute(checkedFilePositions, password);
			break;
		case 1:
			lockTask = new ZipUploadTask(this, activity);
			((ZipUploadTask) lockTask).execute(checkedFilePositions, password);
			break;
		}

	}

	/**
	 * Wait for user input
	 */
	final void waitForUser() {
		// The lock is static and shared by every LockMachine, so the task blocks here until some
		// wakeUser call or an interrupt from cancel(true).
		synchronized (watchDogLock) {
			try {
				watchDogLock.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Call this function after receiving user input
	 */
	final void wakeUser() {
		synchronized (watchDogLock) {
			watchDogLock.notify();
		}
	}

	/**
	 * Show error dialog for lock error
	 * 
	 * @param context
	 *            the context used to read the texts.
	 * @param activity
	 *            the activity for which the error to be shown.
	 */
	void notifyLockError(Context context, StorageBrowserFragment activity) {
		// The prompt is posted 2 s later. It must end in resume, goBack, a setState call or
		// cancel, or the task stays blocked.
		Message m = activity.storageMonitor.obtainMessage(0, 12, 0);
		Bundle b = new Bundle();
		b.putString("title", context.getString(R.string.error_lock));
		b.putString("msg", context.getString(R.string.ask_to_continue));
		m.setData(b);
		activity.storageMonitor.sendMessageDelayed(m, 2000);
		waitForUser();
	}

	/**
	 * This resumes the task. This does not restart the task but just continue
	 * from the point where it has left. This should be called after receiving
	 * user's input
	 */
	public void resume() {
		wakeUser();
	}

	/**
	 * Cancel the task without resuming.
	 */
	public void cancel() {
		lockTask.cancel(true);
	}

	/**
	 * Go back to the last entry and resume.
	 */
	public void goBack() {
		// Step back one entry in the file entry list
		pendingEntries.previous();
		// The task's next call to next() yields the same entry again.
		wakeUser();
	}
	
	/**
	 * Show error dialog when file already exists.
	 * 
	 * @param activity
	 *            the current activity.
	 * @param filename
	 *            the name of the existing file
	 */
	void notifyFileError(StorageBrowserFragment activity, String filename) {
		// The answer comes back through one of the setState methods, which set state before waking
		// the task.
		Message m = activity.storageMonitor.obtainMessage(0, 7, 0);
		Bundle b = new Bundle();
		b.putString("fileName", filename);
		m.setData(b);
		activity.storageMonitor.sendMessageDelayed(m, 2000);
		waitForUser();
		if (Thread.currentThread().isInterrupted()) {
			// Cancelled while asking: leave the existing file in place.
			this.state = 3;
		}
	}
	
	/**
	 * Set the state to 1 and resume.
	 */
	public void setStateOne() {
		// 1 is none of 2, 3 or 4, so LockTask deletes the existing file after this prompt, and
		// asks again for the next one.
		this.state = 1;
		wakeUser();
	}

	/**
	 * Overwrite existing file.
	 */
	public void setStateOverwrite() {
		// state 2 lasts for the rest of the run: later existing files are replaced without asking.
		this.state = 2;
		wakeUser();
	}
	
	/**
	 * Choose skip overwriting file.
	 */
	public void setStateSkip() {
		// Skips only this file; the next existing file prompts again.
		this.state = 3;
		wakeUser();
	}
	
	/**
	 * Skip this and every further existing file.
	 */
	public void setStateAbort() {
		// state 4 lasts for the rest of the run.
		this.state = 4;
		wakeUser();
	}
}
