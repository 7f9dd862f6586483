/*
 * Locks selected local files by zipping each into a password-protected archive in the app cache,
 * copying it beside the original with a "._LF" suffix, then deleting the original. A failed zip
 * step, a clash with an existing lock file or a failed copy calls into LockMachine. LockMachine
 * posts a prompt and blocks this thread until the user's choice sets machine.state or wakes it.
 * publishProgress switches the dialog per phase, and LockProgressListener reads totalSize and
 * percent while copying.
 */
package com.quavofen.ndconnect.machine;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.quavofen.ndconnect.MinizipWrapper;
import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.activity.StorageBrowserFragment;
import com.quavofen.ndconnect.provider.FileEntry;
import com.quavofen.ndconnect.util.DialogUtils;
import com.quavofen.ndconnect.util.FileUtil;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.ProgressDialogs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class LockTask extends AsyncTask<Object, String, Void> {

	private StorageBrowserFragment activity;
	final LockMachine machine;
	long totalSize;
	long processedSize;
	ProgressDialog progressDialog;
	private MinizipWrapper zipper = new MinizipWrapper();
	int percent;

	public LockTask(LockMachine lockMachine, StorageBrowserFragment activity) {
		this.machine = lockMachine;
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		// Clears an overwrite-all or skip-all choice from an earlier run; within a run, a state of
		// 2 or 4 applies to every later clash.
		machine.state = 0;
		// The copy's progress listener may run before onProgressUpdate has shown the first dialog,
		// which then replaces this one.
		progressDialog = ProgressDialogs.createProgressDialog(machine.context,
				machine.context.getString(R.string.locking), "", false, null);
		super.onPreExecute();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Void doInBackground(Object... params) {

		List<Integer> selectedEntryIds = (List<Integer>) params[0];
		List<FileEntry> fileEntries = new ArrayList<FileEntry>();

		for (int i : selectedEntryIds) {
			fileEntries.add((FileEntry) activity.fileList.get(i));
		}
		
		// Held on the machine so goBack can step back one entry and the loop redoes it.
		machine.pendingEntries = fileEntries.listIterator();
		
		String password = (String) params[1];
		
		while (machine.pendingEntries.hasNext()) {

			FileEntry entry = machine.pendingEntries.next();
			if (this.isCancelled()) {
				break;
			}

			publishProgress(entry.name);

			// Example: directory "/sdcard/Pics" and name "a.jpg" give "/sdcard/Pics/a.jpg._LF".
			String lockFilePath = (!activity.currentDirectory.endsWith("/")) ? activity.currentDirectory
					+ File.separator
					: activity.currentDirectory;

			lockFilePath += entry.name + "._LF";
			File lockFile = new File(lockFilePath);
			
			NdLog.logDebug("lockFilePath", lockFilePath);
			
			String zipFileName = FileUtil.getFileName(lockFilePath);
			File tmpZipFile = new File(machine.context.getExternalCacheDir(), zipFileName);
			
			int result;
			result = zipper.createZip(tmpZipFile.getAbsolutePath());
			
			// On any nonzero zip result the user is asked to continue and the entry is skipped.
			if(result != 0) {
				machine.notifyLockError(machine.context, activity);
				continue;
			}
			
			result = zipper.addFileToZip(entry.path, entry.name, password);
			if(result != 0) {
				machine.notifyLockError(machine.context, activity);
				continue;
			}
			result = zipper.closeZipFile();
			if(result != 0) {
				machine.notifyLockError(machine.context, activity);
				continue;
			}
			
			if(lockFile.exists()) {
				if(machine.state == 2) {
					// Delete the existing file
					FileUtil.deleteRecursive(lockFile);
				} else if(machine.state == 4) {
					// Skip every existing file
					continue;
				} else {
					// Blocks until a choice arrives. If the thread was interrupted while waiting,
					// state becomes 3 and the existing file is kept.
					machine.notifyFileError(activity, zipFileName);
					if(machine.state == 4) {
						// Skip every existing file
						continue;
					} else if(machine.state == 3) {
						// Skip overwriting
						continue;
					} else {
						FileUtil.deleteRecursive(lockFile);
					}
				}
			}
			
			
			if (this.isCancelled()) {
				break;
			}
			
			// The second value switches onProgressUpdate to the horizontal copy dialog.
			publishProgress(zipFileName, "");
			
			try {
				// Progress restarts from 0 for each file and is measured against that file's zip
				// size.
				totalSize = tmpZipFile.length();
				percent = 0;
				FileUtil.copyFileSaf(machine.context, tmpZipFile, lockFile,
						new LockProgressListener(this));
				FileUtil.scanFile(machine.context, lockFile);
				FileUtil.deleteRecursive(tmpZipFile);
				// The original is removed only after the copy and the media scan return without an
				// IOException.
				FileUtil.deleteFile(machine.context, new File(entry.path));
			} catch (IOException ioe) {
				ioe.printStackTrace();
				machine.notifyLockError(machine.context, activity);
			}
		}
		
		return null;

	}

	@Override
	protected void onProgressUpdate(String... values) {
		// Dismisses the previous phase's dialog, including the one from onPreExecute, before a new
		// one is built.
		if (progressDialog != null)
			progressDialog.dismiss();

		// One value shows a plain dialog for zipping. Two values show a horizontal dialog whose
		// cancel button sets FileUtil's cancel flag and cancels this task, so that flag is cleared
		// before each copy.
		if (values.length == 1) {
			// zipping

			this.progressDialog = ProgressDialogs.createProgressDialog(
					machine.context,
					machine.context.getString(R.string.locking), values[0],
					false, null);

			progressDialog.show();
		} else if (values.length == 2) {
			// copying
			FileUtil.setCancelled(false);
			this.progressDialog = ProgressDialogs
					.createHorizontalProgressDialog(machine.context, machine.context.getString(R.string.moving), values[0]);
			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
					machine.context.getString(R.string.cancel),
					new LockCancelClickListener(this));
			progressDialog.show();
			progressDialog.setProgress(0);
		}
		super.onProgressUpdate(values);
	}

	@Override
	protected void onCancelled() {
		progressDialog.dismiss();
		activity.reload();
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Void result) {
		onLockFinished(result);
		super.onPostExecute(result);
	}

	protected void onLockFinished(Void result) {
		progressDialog.dismiss();
		activity.reload();

		DialogUtils.showMessageDialog(machine.context, "",
				machine.context.getString(R.string.operation_complete), null);
	}

}
