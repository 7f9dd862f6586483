/*
 * Downloads one remote file into the app's external cache directory and opens it with a matching
 * app. While the download runs, a horizontal progress dialog with a Cancel button is shown.
 * onPreExecute clears the storage helper's cancel flag and shows the dialog. doInBackground
 * resolves the local file, runs FileCommands.downloadFile with a DownloadProgressListener, and
 * posts the file name through publishProgress. onPostExecute dismisses the dialog and opens the
 * result. The dialog, fileSize and lastProgress are shared with DownloadProgressListener and
 * CancelDownloadListener.
 */
package com.quavofen.ndconnect.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.command.FileCommands;
import com.quavofen.ndconnect.provider.FileEntry;
import com.quavofen.ndconnect.util.ProgressDialogs;
import com.quavofen.ndconnect.util.FileUtil;
import com.quavofen.ndconnect.util.ToastHelper;

import java.io.File;
import java.io.IOException;

class DownloadTask extends AsyncTask<Object, String, File> {
	final NextDriveFragment owner;

	DownloadTask(NextDriveFragment owner) {
		this.owner = owner;
	}

	/**
	 * Created in onPreExecute. DownloadProgressListener and CancelDownloadListener reach it
	 * through this task.
	 */
	ProgressDialog progressDialog;

	/**
	 * Total bytes of the entry being downloaded, used by DownloadProgressListener as the
	 * percentage divisor.
	 */
	long fileSize;

	/**
	 * Highest percentage shown so far, kept by DownloadProgressListener.
	 */
	int lastProgress;

	@Override
	protected void onPreExecute() {
		// Clears a cancel flag that an earlier download may have left set.
		owner.storageHelper.setDownloadCancelled(false);

		// Open wait dialog. Please wait!
		progressDialog = ProgressDialogs.createHorizontalProgressDialog(owner.context, owner.getStringSafe(R.string.loading), "");
		// Cancel raises the helper's flag and cancels this task, through CancelDownloadListener.
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, owner.getStringSafe(R.string.cancel),
				new CancelDownloadListener(this));
		progressDialog.show();
		
		progressDialog.setProgress(0);

		super.onPreExecute();
	}
	
	@Override
	protected File doInBackground(Object... args) {
		File file = null;

		String filename = "";
		try {
			// args[0] must be a FileEntry, whose size, name and remotePath drive the download.
			fileSize = ((FileEntry) args[0]).size;
			filename = ((FileEntry) args[0]).name;

			// Save the file to cache dir. These files will be deleted when the app is uninstalled.
			file = resolveInDir(owner.context.getExternalCacheDir(), filename);

			// Sends the file name to onProgressUpdate, which puts it in the dialog's message.
			publishProgress(filename);

			String uid = owner.rootFolderName;
			String clientId = owner.filterText;
			String clientDirect = owner.previousFilterText;
			String filePath = ((FileEntry) args[0]).remotePath;

			file = new FileCommands().downloadFile(owner.storageHelper, uid, clientId, clientDirect, filePath, file, new DownloadProgressListener(this));
		} catch (IOException e) {
			// Also catches the rejection thrown by resolveInDir, so a bad file name gets the same
			// error dialog as a failed transfer.
			e.printStackTrace();

			String errorTitle = owner.getStringSafe(R.string.error_file_read);
			String errorMsg = filename + " " + owner.getStringSafe(R.string.failed_to_read_file);
			// Shown on the main thread, as the machines do: what 0, arg1 9 is the simple dialog.
			Message message = owner.storageMonitor.obtainMessage(0, 9, 0);
			Bundle bundle = new Bundle();
			bundle.putString("title", errorTitle);
			bundle.putString("msg", errorMsg);
			message.setData(bundle);
			// The error dialog is raised through the storageMonitor handler rather than from this
			// worker thread.
			owner.storageMonitor.sendMessage(message);
			// Null tells onPostExecute that the error was already reported, so it does not try to
			// open a file.
			file = null;
		}

		return file;
	}

	/**
	 * Keeps the target inside dir by comparing canonical paths against dir plus a trailing
	 * separator. For example, dir /cache with name "../x" resolves to /x, which lacks the prefix
	 * /cache/ and throws IOException. The separator also rejects a sibling such as /cache2. A null
	 * dir is measured against the current working directory.
	 */
	private static File resolveInDir(File dir, String name) throws IOException {
		File file = new File(dir, name);
		String base = (dir == null ? new File("") : dir).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!file.getCanonicalPath().startsWith(prefix)) {
			throw new IOException("Invalid file name: " + name);
		}
		return file;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		progressDialog.setMessage(values[0]);

		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(File result) {
		progressDialog.dismiss();

		// Open the file; a failed download has already reported its error
		if (result != null && !FileUtil.openFile(owner.context, result)) {
			// FileUtil.openFile returned false, so the file is reported as an unsupported format.
			ToastHelper.showToast(owner.context, owner.getStringSafe(R.string.unsupported_format));
		}

		super.onPostExecute(result);
	}
}
