/*
 * Copies selected entries from one networked storage to another on a background thread, staging
 * each file in the app's external cache. copyEntries first sizes every source entry and fills its
 * children list, then checks free space on the destination. It then resolves a name clash for each
 * top-level entry and walks that entry's children, downloading and re-uploading each file.
 * Progress is shared with CopyEntryProgressListener through the package-visible size fields. The
 * controller supplies connection details, the user's clash choice in userAction and the wifi and
 * wake locks held for the run.
 */
package com.quavofen.ndconnect.machine;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.activity.StorageBrowserFragment;
import com.quavofen.ndconnect.command.FileCommands;
import com.quavofen.ndconnect.provider.FileEntry;
import com.quavofen.ndconnect.util.DialogUtils;
import com.quavofen.ndconnect.util.FileSizeCalculator;
import com.quavofen.ndconnect.util.FileUtil;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.ProgressDialogs;
import com.quavofen.ndconnect.util.UnauthorizedException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

class CopyTask extends AsyncTask<String, String, Void> {
	final CopyMachine controller;
	ProgressDialog progressDialog;
	/**
	 * Sum of all sizes in bytes. It is doubled once the space check passes, because each byte is
	 * counted once when downloaded and once when uploaded.
	 */
	long totalSize;
	long copiedSize;
	int percent;
	/**
	 * Set to the file's size once its download is done, so upload progress adds on top of it;
	 * reset to 0 for each entry.
	 */
	long currentFileSize;
	private StorageBrowserFragment activity;

	public CopyTask(CopyMachine controller, StorageBrowserFragment activity) {
		this.controller = controller;
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		// Clears any clash choice and cancel flags left from an earlier run before the dialog
		// appears.
		controller.userAction = 0;
		controller.callback.setDownloadCancelled(false);
		controller.callback.setUploadCancelled(false);
		this.progressDialog = ProgressDialogs.createHorizontalProgressDialog(
				controller.context, controller.context
						.getString(R.string.copying), "");
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				controller.context.getString(R.string.cancel),
				new CopyCancelClickListener(this));
		progressDialog.show();
		progressDialog.setProgress(0);
		// Held until onCancelled or onCopyFinished releases them.
		controller.wifiLock.acquire();
		controller.wakeLock.acquire();
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(String... params) {
		copyEntries();
		return null;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		this.progressDialog.setMessage(values[0]);
		// Recomputed from completed files only, so it may drop below the value the listener set;
		// the listener then raises it again. When totalSize is 0, 0 / 0.0 is NaN and the cast
		// gives 0.
		percent = (int) (100 * (copiedSize / (double) totalSize));
		progressDialog.setProgress(percent);
		NdLog.logDebug("@@@@@@", percent + "");
		super.onProgressUpdate(values);
	}

	@Override
	protected void onCancelled() {
		controller.wifiLock.release();
		controller.wakeLock.release();
		progressDialog.dismiss();
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Void result) {
		onCopyFinished(result);
		super.onPostExecute(result);
	}

	protected void onCopyFinished(Void result) {
		controller.wifiLock.release();
		controller.wakeLock.release();
		progressDialog.dismiss();

		DialogUtils.showMessageDialog(
				controller.context,
				"",
				controller.context.getString(R.string.operation_complete),
				controller.createTransferTask(activity));
	}

	private void copyEntries() {

		for (FileEntry sourceFileEntry : controller.sourceFiles) {
			// children is rebuilt on every run and filled by calculateTotalSize. If sizing fails,
			// an error is shown and the task is cancelled before anything is copied.
			sourceFileEntry.children = new ArrayList<FileEntry>();
			try {
				this.totalSize += FileSizeCalculator.calculateTotalSize(
						controller.callback, controller.sourceUid,
						controller.sourceIp, controller.sourcePort,
						controller.context, sourceFileEntry,
						sourceFileEntry.children, controller.sourcePartition);
			} catch (IOException e1) {
				e1.printStackTrace();
				controller.showSizeError(activity, R.string.error_file_copy);
				cancel(true);
				return;
			} catch (XmlPullParserException e1) {
				e1.printStackTrace();
				controller.showSizeError(activity, R.string.error_file_copy);
				cancel(true);
				return;
			} catch (UnauthorizedException e1) {
				e1.printStackTrace();
				controller.showSizeError(activity, R.string.error_file_copy);
				cancel(true);
				return;
			}

		}

		NdLog.logDebug("CopyMachine", "totalSize: " + String.valueOf(totalSize));

		// The space check uses the undoubled sum, which is the number of bytes that will land on
		// the destination.
		if (FileSizeCalculator.hasEnoughSpace(controller.callback,
				controller.destUid, controller.destIp, controller.destPort,
				totalSize, controller.destPartition)) {
			// Example: 1000 bytes of sources become a total of 2000, and a fully copied 300-byte
			// file adds 600 to copiedSize.
			this.totalSize *= 2;
			for (FileEntry sourceFileEntry : controller.sourceFiles) {
				if (this.isCancelled()) {
					break;
				}

				this.publishProgress(sourceFileEntry.name);

				FileEntry existingFileEntry = null;
				// Compared by exact name against controller.destFiles.
				for (FileEntry destFileEntry : controller.destFiles) {
					if (destFileEntry.name.equals(sourceFileEntry.name)) {
						existingFileEntry = destFileEntry;
						break;
					}
				}
				// With userAction 2 the existing entry is deleted without asking, and with 4 it is
				// skipped. Any other value asks through showFileError and then reads userAction
				// again: 3 or 4 skip, anything else deletes.
				if (existingFileEntry != null) {
					if (controller.userAction == 2) {
						try {
							new FileCommands().deleteFile(controller.callback,
									controller.destUid, controller.destIp,
									controller.destPort,
									existingFileEntry.path,
									controller.destPartition);
						} catch (IOException e) {
							e.printStackTrace();
						} catch (XmlPullParserException e) {
							e.printStackTrace();
						} catch (UnauthorizedException e) {
							e.printStackTrace();
						}
					} else if (controller.userAction != 4) {
						// Ask user for action
						controller.showFileError(activity,
								sourceFileEntry.name);
						if (controller.userAction == 4) {
							continue;
						}

						if (controller.userAction == 3) {
							continue;
						} else {
							try {
								new FileCommands().deleteFile(
										controller.callback, controller.destUid,
										controller.destIp, controller.destPort,
										existingFileEntry.path,
										controller.destPartition);
							} catch (IOException e) {
								e.printStackTrace();
							} catch (XmlPullParserException e) {
								e.printStackTrace();
							} catch (UnauthorizedException e) {
								e.printStackTrace();
							}
						}
					} else {
						continue;
					}
				}

				// Walks the entries gathered by calculateTotalSize for this source; the iterator
				// is kept on the controller.
				controller.fileIterator = sourceFileEntry.children
						.listIterator();

				while (controller.fileIterator.hasNext()) {

					FileEntry entry = (FileEntry) controller.fileIterator.next();
					currentFileSize = 0;
					if (this.isCancelled()) {
						break;
					}
					this.publishProgress(entry.name);

					// Swaps the sourceDir prefix of entry.path for destDir. Example: destDir
					// "/dst/", sourceDir "/src/" and path "/src/a/b.txt" give "/dst" plus
					// "/a/b.txt".
					String destPath = controller.destDir;
					
					
					if(destPath.endsWith("/")) {
						destPath = destPath.substring(0, destPath.length() - 1);
					}
					
					// With a trailing slash on sourceDir, cutting at length - 1 keeps the
					// remainder's leading slash, so the join with the slash-stripped destDir has
					// one slash.
					if (controller.sourceDir.endsWith("/")) {
						destPath += entry.path.substring(controller.sourceDir
								.length() - 1);
					} else {
						destPath += entry.path
								.substring(controller.sourceDir.length());
					}

					NdLog.logDebug("destPath", destPath);

					// A trailing slash, for example "/dst/a/" from the path "/src/a/", is dropped
					// so the last segment can be swapped below.
					if (destPath.endsWith("/")) {
						destPath = destPath.substring(0, destPath.length() - 1);
					}

					// The last segment is replaced by entry.name, so "/dst/a/b.txt" stays the same
					// when the name is "b.txt".
					destPath = destPath.substring(0,
							destPath.lastIndexOf("/")) + File.separator + entry.name;

					NdLog.logDebug("new destPath", destPath);

					// Staging copy named after the entry; the finally block deletes it whatever
					// the outcome.
					File tmpFile = new File(
							controller.context.getExternalCacheDir(),
							entry.name);

					try {
						// Entries of type 2 are created directly on the destination with no
						// transfer.
						if (entry.type == 2) {
							FileCommands fileCommand = new FileCommands();
							if (!fileCommand.createFile(controller.callback,
									controller.destUid, controller.destIp,
									controller.destPort, destPath,
									controller.destPartition)) {
								controller.showCopyError(
										controller.context, activity);
							}
						} else {

							FileCommands fileCommand = new FileCommands();
							fileCommand.downloadFile(controller.callback,
									controller.sourceUid, controller.sourceIp,
									controller.sourcePort, entry.remotePath,
									tmpFile, new CopyDownloadProgressListener(this));
							
							
							// Marks the download half as done before uploading, for the listener's
							// sum.
							currentFileSize = entry.size;
							// A cancel during the download skips the upload; the temp file is
							// still removed in finally.
							if (!this.isCancelled()) {

								if (!fileCommand.uploadFile(controller.callback,
										controller.destUid, controller.destIp,
										controller.destPort, tmpFile, destPath,
										controller.destPartition,
										new CopyEntryProgressListener(this))) {
									controller.showCopyError(
											controller.context, activity);
								} else {
									// Count processed file twice because of
									// download and upload
									this.copiedSize += 2 * entry.size;
								}
							}
						}

					} catch (XmlPullParserException e) {
						NdLog.logDebug("CopyMachine",
								"XmlPullParserException:" + e.getMessage());
						controller.showCopyError(
								controller.context, activity);
						e.printStackTrace();
					} catch (IOException e) {
						NdLog.logDebug("CopyMachine",
								"IOException:" + e.getMessage());
						// If the task is cancelled, the destination path is deleted and no error
						// dialog is shown; otherwise the copy error is reported.
						if(this.isCancelled()) {
							try {
								new FileCommands().deleteFile(controller.callback,
										controller.destUid, controller.destIp,
										controller.destPort, destPath,
										controller.destPartition);
							} catch (IOException e1) {
								e1.printStackTrace();
							} catch (XmlPullParserException e1) {
								e1.printStackTrace();
							} catch (UnauthorizedException e1) {
								e1.printStackTrace();
							}
						} else {
							controller.showCopyError(
								controller.context, activity);
						}
						e.printStackTrace();
					} catch (UnauthorizedException e) {
						NdLog.logDebug("CopyMachine",
								"UnauthorizedException:" + e.getMessage());
						controller.showCopyError(
								controller.context, activity);
						e.printStackTrace();
					} finally {
						FileUtil.deleteRecursive(tmpFile);
					}

				} // End of inner while-loop
			} // End of outer for-loop
		} else {
			// Nothing has been copied yet. cancel(true) makes onCancelled run instead of
			// onPostExecute, so no completion dialog appears.
			controller.showInsufficientStorage(activity);
			cancel(true);
		}
	}
}
