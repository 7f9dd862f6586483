/*
 * Shares package-visible fields with its two listeners. The progress listener reads baseBytes and
 * totalBytes and advances lastPercent on progressDialog, while the cancel listener flags the lock
 * helper and cancels the task. The locks taken in onPreExecute are released by onCancelled or
 * onPostExecute, whichever ends the run. A result of 0 refreshes the fragment; -1 or a nonzero
 * extractor code is reported as an error.
 */
package com.quavofen.ndconnect.machine;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.quavofen.ndconnect.MinizipWrapper;
import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.activity.StorageBrowserFragment;
import com.quavofen.ndconnect.command.FileCommands;
import com.quavofen.ndconnect.provider.FileEntry;
import com.quavofen.ndconnect.util.FileUtil;
import com.quavofen.ndconnect.util.ProgressDialogs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads an archive into the cache and extracts it into a new folder. It then sets up a TransferMachine job
 * from that folder to the current remote directory.
 */
class DownloadUnzipTask extends AsyncTask<Integer, String, Integer> {

	final UnzipManager owner;
	
	long baseBytes;
	long totalBytes;
	int lastPercent;
	private MinizipWrapper unzipper = new MinizipWrapper();
	
	/**
	 * onProgressUpdate replaces this dialog when extraction starts, so listeners must read it
	 * through this field each time.
	 */
	ProgressDialog progressDialog;
	private StorageBrowserFragment activity;
	
	public DownloadUnzipTask(UnzipManager owner, StorageBrowserFragment activity) {
		this.owner = owner;
		this.activity = activity;
	}
	
	@Override
	protected void onPreExecute() {
		// Cleared first so that a cancel from an earlier run does not stop this download.
		owner.lockHelper.setDownloadCancelled(false);
		progressDialog = ProgressDialogs.createHorizontalProgressDialog(owner.context, owner.context.getString(R.string.loading), "");
		progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, owner.context.getString(R.string.cancel),
				new DownloadUnzipCancelListener(this));
		progressDialog.show();
		progressDialog.setProgress(0);
		owner.wifiLock.acquire();
		owner.wakeLock.acquire();
		super.onPreExecute();
	}

	@Override
	protected Integer doInBackground(Integer... params) {
		int ret = 0;
		publishProgress(activity.fileList.get(params[0]).name);
		File target;
		// This is the progress listener's denominator; lastPercent restarts at 0 so the new bar
		// can rise from the start.
		totalBytes = activity.fileList.get(params[0]).size;
		lastPercent = 0;
		try {
			// A name that resolves outside the cache directory makes cacheFile throw, which ends
			// the task with -1.
			target = cacheFile(owner.context.getExternalCacheDir(), activity.fileList.get(params[0]).name);
			new FileCommands().downloadFile(owner.lockHelper, activity.rootFolderName, activity.filterText,
					activity.previousFilterText, activity.fileList.get(params[0]).remotePath,
					target, new DownloadUnzipProgressListener(this));
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
		File folder = null;
		if (!isCancelled()) {
			// Passing two values tells onProgressUpdate to swap the download bar for the unzipping
			// dialog.
			publishProgress(activity.fileList.get(params[0]).name, "");
			// The millisecond timestamp gives each run its own extraction folder.
			folder = new File(owner.context.getExternalCacheDir(), String.valueOf(System.currentTimeMillis()));
			FileUtil.makeDirectory(folder);
			int ret_ = unzipper.unzipFileTo(target.getAbsolutePath(), folder.getAbsolutePath(), null);
			if (ret_ != 0) {
				return ret_;
			}
		}
		if (!isCancelled()) {
			loadLocalFiles(folder);
		}
		return ret;
	}
	
	@Override
	protected void onProgressUpdate(String... values) {
		// One value updates the download bar's message; any other count replaces the bar with an
		// indeterminate unzipping dialog showing values[0].
		if (values.length == 1) {
			progressDialog.setMessage(values[0]);
		} else {
			progressDialog.dismiss();
			progressDialog = ProgressDialogs.createProgressDialog(owner.context,
					owner.context.getString(R.string.unzipping), values[0], false, null);
			progressDialog.show();
		}
		super.onProgressUpdate(values);
	}
	
	@Override
	protected void onCancelled() {
		owner.wifiLock.release();
		owner.wakeLock.release();
		progressDialog.dismiss();
		super.onCancelled();
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		owner.wifiLock.release();
		owner.wakeLock.release();
		progressDialog.dismiss();
		if (result == 0) {
			activity.onFileSystemChanged();
		} else {
			owner.showError(owner.context, activity, owner.context.getString(MinizipWrapper.getErrorStringId(result)) + " (" + String.valueOf(result) + ")");
		}
		super.onPostExecute(result);
	}
	
	/**
	 * Rejects any name whose canonical path leaves dir. With dir /cache, a.zip gives /cache/a.zip
	 * and passes, while ../a.zip gives /a.zip and throws. The appended separator stops
	 * /cache2/a.zip from matching /cache. A null dir falls back to the current directory.
	 */
	private static File cacheFile(File dir, String name) throws IOException {
		File file = new File(dir, name);
		String base = (dir != null ? dir : new File("")).getCanonicalPath();
		if (!file.getCanonicalPath().startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
			throw new IOException("Invalid file name: " + name);
		}
		return file;
	}

	/**
	 * Lists only the top level of the folder: directories get type 2, and other entries get type 3
	 * plus their length. A null listing leaves the list empty.
	 */
	private void loadLocalFiles(File root) {
		File[] files = root.listFiles();
		List<FileEntry> list = new ArrayList<FileEntry>();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				FileEntry entry = new FileEntry();
				File file = files[i];
				if (file.isDirectory()) {
					entry.type = 2;
				} else {
					entry.type = 3;
					entry.size = file.length();
				}
				entry.modifiedTime = file.lastModified();
				entry.name = file.getName();
				entry.path = file.getPath();
				list.add(entry);
			}
		}
		// TransferMachine is static, so this overwrites any staged job; the destination fields
		// take the fragment's values as they stand.
		TransferMachine.sourceType = 0;
		TransferMachine.sourceUid = null;
		TransferMachine.sourceIp = null;
		TransferMachine.sourcePort = null;
		TransferMachine.sourceDir = root.getAbsolutePath();
		TransferMachine.sourcePartition = null;
		TransferMachine.sourceFiles = list;
		TransferMachine.destType = 1;
		TransferMachine.destUid = activity.rootFolderName;
		TransferMachine.destIp = activity.filterText;
		TransferMachine.destPort = activity.previousFilterText;
		TransferMachine.destDir = activity.currentDirectory;
		TransferMachine.destPartition = activity.startDirectory;
		TransferMachine.destFiles = new ArrayList<FileEntry>();
		// collect entries of the current listing that share a name with an extracted file
		for (FileEntry file1: TransferMachine.sourceFiles) {
			// Each matching listing entry is added, so a name repeated in the listing is added
			// more than once.
			for (FileEntry file0: activity.fileList) {
				if (file1.name.equals(file0.name)) {
					TransferMachine.destFiles.add(file0);
				}
			}
		}
	}

}
