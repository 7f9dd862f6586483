package com.quavofen.ndconnect.machine;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.activity.StorageBrowserFragment;
import com.quavofen.ndconnect.provider.FileEntry;
import com.quavofen.ndconnect.util.NetworkClient;

import java.util.List;
import java.util.ListIterator;

/**
 * Starts a delete task. While the task blocks on an error prompt, the UI thread can resume it,
 * step it back or cancel it.
 */
public class DeleteMachine {

	private AsyncTask deleteTask;
	NetworkClient config;
	ListIterator<FileEntry> pendingEntries;

	/**
	 * A lock for watching user input.
	 */
	private static String watchDogLock = "delete_watch_dog";

	public DeleteMachine(NetworkClient config) {
		this.config = config;
	}

	/**
	 * Start deleting the checked entries. The remoteType variable tells where
	 * the entries are. <br>
	 * 0 = data in phone <br>
	 * 1 = data in partition
	 * 
	 * @param context
	 *            the context used for dialogs and local deletes
	 * @param remoteType
	 *            indicator of where the source files are
	 * @param activity
	 *            the fragment holding the file list
	 * @param checkedItemPositions
	 *            positions of the entries to delete
	 */
	public void startDelete(Context context, int remoteType,
			StorageBrowserFragment activity, List<Integer> checkedItemPositions) {

		// Any remoteType other than 0 or 1 starts nothing and leaves deleteTask unchanged.
		switch (remoteType) {
		case 0:
			deleteTask = new LocalDeleteTask(this, context, activity);
			((LocalDeleteTask) deleteTask).execute(checkedItemPositions);
			break;
		case 1:
			deleteTask = new RemoteDeleteTask(this, context, activity);
			((RemoteDeleteTask) deleteTask).execute(checkedItemPositions);
			break;
		}
	}

	final void notifyDeleteError(Context context,
			StorageBrowserFragment activity) {
		// The prompt is posted 2 s later. The background thread then blocks until resume or goBack
		// notifies, or until cancel(true) interrupts the wait.
		Message m = activity.storageMonitor.obtainMessage(0, 4, 0);
		Bundle b = new Bundle();
		b.putString("title", context.getString(R.string.error_delete));
		b.putString("msg", context.getString(R.string.ask_to_continue));
		m.setData(b);
		activity.storageMonitor.sendMessageDelayed(m, 2000);
		waitForUser();
	}

	private void waitForUser() {
		// The lock is static and shared by all DeleteMachine instances, so a notify wakes a waiter
		// of any of them.
		synchronized (watchDogLock) {
			try {
				watchDogLock.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private void wakeUser() {
		synchronized (watchDogLock) {
			// A notify sent before the task starts waiting is not kept.
			watchDogLock.notify();
		}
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
		deleteTask.cancel(true);
	}

	/**
	 * Step back to the last entry so it is processed again, then resume.
	 */
	public void goBack() {
		// previous() returns the entry just read by next(), so the task's next call yields it
		// again and retries it. This needs at least one prior next().
		pendingEntries.previous();
		wakeUser();
	}

}
