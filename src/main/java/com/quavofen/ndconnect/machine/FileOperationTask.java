/*
 * Handles a list of remote entries, picked by index from the fragment's list, one at a time. Each
 * entry is downloaded into the external cache and extracted with params[1] as the extractor's
 * third argument. It is then either opened locally when params[2] is true, or uploaded to the
 * current directory with the original path deleted. The background loop and onProgressUpdate work
 * together in two ways: the number of published values picks the loading, unlocking or moving
 * dialog, and the loop pauses on owner.waitForSignal until owner.signal is called. owner.state
 * carries the user's answer about existing files from one entry to the next, and a failed entry is
 * reported and skipped.
 */
package com.quavofen.ndconnect.machine;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.quavofen.ndconnect.MinizipWrapper;
import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.activity.StorageBrowserFragment;
import com.quavofen.ndconnect.command.FileCommands;
import com.quavofen.ndconnect.provider.FileEntry;
import com.quavofen.ndconnect.util.DialogUtils;
import com.quavofen.ndconnect.util.FileUtil;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.ProgressDialogs;
import com.quavofen.ndconnect.util.UnauthorizedException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

class FileOperationTask extends AsyncTask<Object, String, Void> {
	
	final UnlockManager owner;
	
	long baseBytes;
	long totalBytes;
	int lastPercent;
	/**
	 * onProgressUpdate swaps this dialog for each stage; listeners read it afresh on every report.
	 */
	ProgressDialog progressDialog;
	private MinizipWrapper unzipper = new MinizipWrapper();
	
	private StorageBrowserFragment activity;
	
	public FileOperationTask(UnlockManager owner, StorageBrowserFragment activity) {
		this.owner = owner;
		this.activity = activity;
	}
	
	@Override
	protected void onPreExecute() {
		// Reset so that an overwrite or skip answer from a previous run does not apply here.
		owner.state = 0;
		// The download's progress listener may run before onProgressUpdate has shown the first
		// dialog, which then replaces this one.
		progressDialog = ProgressDialogs.createProgressDialog(owner.context,
				owner.context.getString(R.string.loading), "", false, null);
		owner.wifiLock.acquire();
		owner.wakeLock.acquire();
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Object... params) {
		// params[0] holds indices into the fragment's list; they are all resolved before the loop
		// starts.
		List<Integer> indexList = (List<Integer>)params[0];
		List<FileEntry> fileList = new ArrayList<FileEntry>();
		for (int index: indexList) {
			fileList.add(activity.fileList.get(index));
		}
		owner.fileIterator = fileList.listIterator();
		while (owner.fileIterator.hasNext()) {
			FileEntry entry = owner.fileIterator.next();
			if (isCancelled()) {
				break;
			}
			publishProgress(entry.name);
			// Builds the target path in the current directory: /docs becomes /docs/ before the
			// base name is appended, while /docs/ is used unchanged.
			String remotePath = (activity.currentDirectory.endsWith("/")? activity.currentDirectory : activity.currentDirectory + File.separator)
					+ FileUtil.getBaseName(entry.name);
			NdLog.logDebug("unlockFilePath", remotePath);
			String unlockedFileName = FileUtil.getFileName(remotePath);
			File target;
			// This is the per-entry denominator; lastPercent restarts so each bar begins at 0.
			totalBytes = entry.size;
			lastPercent = 0;
			try {
				target = cacheFile(owner.context.getExternalCacheDir(), entry.name);
				new FileCommands().downloadFile(owner.callback, activity.rootFolderName, activity.filterText,
						activity.previousFilterText, entry.remotePath, target, new UnlockDownloadProgressListener(this));
			} catch (IOException e) {
				e.printStackTrace();
				owner.showUnlockError(owner.context, activity);
				// A failed download is reported and the loop moves on to the next entry.
				continue;
			}
			if (isCancelled()) {
				break;
			}
			// Two values make onProgressUpdate show the unlocking dialog and call owner.signal,
			// which releases the wait below.
			publishProgress(entry.name, "");
			// blocks until the unlocking dialog has been shown
			owner.waitForSignal();
			File unlockedFile = new File(owner.context.getExternalCacheDir(), unlockedFileName);
			// Extracts into the cache root, where unlockedFile is expected; a nonzero code is
			// reported and the entry is skipped.
			int unzipRet = unzipper.unzipFileTo(target.getAbsolutePath(), owner.context.getExternalCacheDir().getAbsolutePath(), (String)params[1]);
			if (unzipRet != 0) {
				owner.showUnlockError(owner.context, activity);
				continue;
			}
			// Only an upload can clash with an existing name; with params[2] true the file is
			// opened locally and no check is made.
			if (!(Boolean)params[2] && containsPath(remotePath)) {
				// a file with the target name already exists in the current directory
				if (owner.state == 2) {
					try {
						new FileCommands().deleteFile(owner.callback, activity.rootFolderName, activity.filterText,
								activity.previousFilterText, remotePath, activity.startDirectory);
					} catch (IOException e) {
						e.printStackTrace();
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					} catch (UnauthorizedException e) {
						e.printStackTrace();
					}
				} else if (owner.state == 4) {
					continue;
				} else {
					owner.showFileMessage(activity, unlockedFileName);
					// After the prompt, 3 or 4 skips this entry and any other value overwrites.
					if (owner.state == 4 || owner.state == 3) {
						continue;
					} else {
						try {
							new FileCommands().deleteFile(owner.callback, activity.rootFolderName, activity.filterText,
									activity.previousFilterText, remotePath, activity.startDirectory);
						} catch (IOException e) {
							e.printStackTrace();
						} catch (XmlPullParserException e) {
							e.printStackTrace();
						} catch (UnauthorizedException e) {
							e.printStackTrace();
						}
					}
				}
			}
			if (isCancelled()) {
				break;
			}
			if ((Boolean)params[2]) {
				owner.openFile(owner.context, activity, unlockedFile);
			} else {
				// Three values open the moving dialog, which has its own upload-cancel button.
				publishProgress(unlockedFileName, "", "");
				try {
					totalBytes = unlockedFile.length();
					lastPercent = 0;
					FileCommands commands = new FileCommands();
					boolean result = commands.uploadFile(owner.callback, activity.rootFolderName, activity.filterText,
							activity.previousFilterText, unlockedFile, remotePath, activity.startDirectory,
							new UnlockUploadProgressListener(this));
					// Both local copies and the original remote entry are removed only after a
					// successful upload, so a failure leaves the source in place.
					if (result) {
						FileUtil.deleteRecursive(unlockedFile);
						FileUtil.deleteRecursive(target);
						commands.deleteFile(owner.callback, activity.rootFolderName, activity.filterText,
								activity.previousFilterText, entry.path, activity.startDirectory);
					} else {
						owner.showUnlockError(owner.context, activity);
						continue;
					}
				} catch (IOException e) {
					// An IOException during a cancelled upload removes the partial file at
					// remotePath instead of reporting an error.
					if (isCancelled()) {
						try {
							new FileCommands().deleteFile(owner.callback, activity.rootFolderName, activity.filterText,
									activity.previousFilterText, remotePath, activity.startDirectory);
						} catch (IOException e1) {
							e1.printStackTrace();
						} catch (XmlPullParserException e1) {
							e1.printStackTrace();
						} catch (UnauthorizedException e1) {
							e1.printStackTrace();
						}
					} else {
						owner.showUnlockError(owner.context, activity);
					}
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
					owner.showUnlockError(owner.context, activity);
				} catch (UnauthorizedException e) {
					e.printStackTrace();
					owner.showUnlockError(owner.context, activity);
				}
			}
		}
		return null;
	}
	
	@Override
	protected void onProgressUpdate(String... values) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// values.length selects the stage: 1 is the download bar, 2 the indeterminate unlocking
		// dialog and 3 the upload bar. Stages 1 and 3 clear their cancel flag before the bar is
		// shown.
		if (values.length == 1) {
			owner.callback.setDownloadCancelled(false);
			progressDialog = ProgressDialogs.createHorizontalProgressDialog(owner.context,
					owner.context.getString(R.string.loading), values[0]);
			progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, owner.context.getString(R.string.cancel),
					new UnlockLoadingCancelListener(this));
			progressDialog.show();
			progressDialog.setProgress(0);
		} else if (values.length == 2) {
			progressDialog = ProgressDialogs.createProgressDialog(owner.context, owner.context.getString(R.string.unlocking), values[0], false, null);
			progressDialog.show();
			owner.signal();
		} else if (values.length == 3) {
			owner.callback.setUploadCancelled(false);
			progressDialog = ProgressDialogs.createHorizontalProgressDialog(owner.context,
					owner.context.getString(R.string.moving), values[0]);
			progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, owner.context.getString(R.string.cancel),
					new UnlockMovingCancelListener(this));
			progressDialog.show();
			progressDialog.setProgress(0);
		}
		super.onProgressUpdate(values);
	}
	
	@Override
	protected void onCancelled() {
		owner.wifiLock.release();
		owner.wakeLock.release();
		progressDialog.dismiss();
		// Reloads the listing because entries may already have been uploaded or deleted before the
		// cancel.
		activity.reload();
		super.onCancelled();
	}
	
	@Override
	protected void onPostExecute(Void result) {
		owner.wifiLock.release();
		owner.wakeLock.release();
		progressDialog.dismiss();
		activity.reload();
		DialogUtils.showAlert(owner.context, "", owner.context.getString(R.string.operation_complete), null);
		super.onPostExecute(result);
	}

	/**
	 * Same canonical-path check as in DownloadUnzipTask: a name that resolves outside dir throws
	 * IOException.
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
	 * Compares exact strings with each listed entry's path, so /docs/a matches only /docs/a.
	 */
	private boolean containsPath(String path) {
		for (FileEntry entry: activity.fileList) {
			if (entry.path.equals(path)) {
				return true;
			}
		}
		return false;
	}
	
}
