/*
 * Runs the extraction on a background thread and reports through one indeterminate dialog, opened
 * in onPreExecute and closed in onPostExecute. Unlike the download variant, it takes no Wi-Fi or
 * wake lock and offers no cancel button. loadLocalFiles stages the job only when extraction
 * returns 0.
 */
package com.quavofen.ndconnect.machine;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.quavofen.ndconnect.MinizipWrapper;
import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.activity.StorageBrowserFragment;
import com.quavofen.ndconnect.provider.FileEntry;
import com.quavofen.ndconnect.util.FileUtil;
import com.quavofen.ndconnect.util.ProgressDialogs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Extracts a local archive into a new cache folder and sets up a local-to-local TransferMachine job into the
 * current directory. The result is 0 on success, otherwise the unzip code.
 */
class UnzipTask extends AsyncTask<Integer, String, Integer> {

	final UnzipManager owner;
	
	private MinizipWrapper unzipper = new MinizipWrapper();
	
	private ProgressDialog progressDialog;
	private StorageBrowserFragment activity;
	
	public UnzipTask(UnzipManager owner, StorageBrowserFragment activity) {
		this.owner = owner;
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		progressDialog = ProgressDialogs.createProgressDialog(owner.context, owner.context.getString(R.string.unzipping), "", false, null);
		progressDialog.show();
		super.onPreExecute();
	}

	@Override
	protected Integer doInBackground(Integer... params) {
		Integer ret = 0;
		// Shows the archive's name as the dialog message.
		publishProgress(activity.fileList.get(params[0]).name);
		// The listed entry's local path is read directly, with nothing downloaded first.
		String zipFilePath = activity.fileList.get(params[0]).path;
		// A millisecond timestamp names a fresh folder under the external cache for each run.
		File folder = new File(owner.context.getExternalCacheDir(), String.valueOf(System.currentTimeMillis()));
		FileUtil.makeDirectory(folder);
		// A null third argument is passed, and any nonzero code becomes the task result.
		int ret_ = unzipper.unzipFileTo(zipFilePath, folder.getAbsolutePath(), null);
		if (ret_ != 0) {
			ret = ret_;
		} else {
			loadLocalFiles(folder);
		}
		return ret;
	}
	
	@Override
	protected void onProgressUpdate(String... values) {
		progressDialog.setMessage(values[0]);
		super.onProgressUpdate(values);
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		progressDialog.dismiss();
		// A result of 0 refreshes the fragment. Otherwise the code is turned into a message
		// through MinizipWrapper.getErrorStringId, and the manager shows it after a delay.
		if (result == 0) {
			activity.onFileSystemChanged();
		} else {
			owner.showError(owner.context, activity, owner.context.getString(MinizipWrapper.getErrorStringId(result)) + " (" + String.valueOf(result) + ")");
		}
		super.onPostExecute(result);
	}
	
	/**
	 * Collects only the folder's top-level entries: directories get type 2, and others get type 3
	 * with their length. A null listing gives an empty list.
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
		// TransferMachine is static, so this overwrites any job staged earlier.
		TransferMachine.sourceType = 0;
		TransferMachine.sourceUid = null;
		TransferMachine.sourceIp = null;
		TransferMachine.sourcePort = null;
		TransferMachine.sourceDir = root.getAbsolutePath();
		TransferMachine.sourcePartition = null;
		TransferMachine.sourceFiles = list;
		// Destination type 0, with null uid, ip, port and partition fields, aims the job at the
		// current directory.
		TransferMachine.destType = 0;
		TransferMachine.destUid = null;
		TransferMachine.destIp = null;
		TransferMachine.destPort = null;
		TransferMachine.destDir = activity.currentDirectory;
		TransferMachine.destPartition = null;
		TransferMachine.destFiles = new ArrayList<FileEntry>();
		// collect entries of the current listing that share a name with an extracted file
		for (FileEntry file1: TransferMachine.sourceFiles) {
			for (FileEntry file0: activity.fileList) {
				if (file1.name.equals(file0.name)) {
					// Every listing entry with a matching name is added, even when more than one
					// matches.
					TransferMachine.destFiles.add(file0);
				}
			}
		}
	}

}
