/*
 * Downloads entries from a remote device straight into local storage on an AsyncTask and deletes
 * each remote source after its download. moveFiles sizes the sources remotely, checks local free
 * space under destDir, and settles name clashes by host.mode by deleting the local entry. It then
 * walks each entry's children: directories are made locally, and files are downloaded while
 * RemoteMoveProgressListener reports bytes. onPreExecute takes the host's Wi-Fi and wake locks,
 * and onCancelled or onMoveFinished releases them.
 */
package com.quavofen.ndconnect.machine;

import android.app.ProgressDialog;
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
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

class RemoteMoveTask extends AsyncTask<String, String, Void> {
	final MoveMachine host;

	private StorageBrowserFragment activity;
	ProgressDialog progressDialog;
	int percent;
	long totalBytes;
	long doneBytes;
	
	public RemoteMoveTask(MoveMachine host, StorageBrowserFragment activity) {
		this.host = host;
		this.activity = activity;
	}
	
	@Override
	protected void onPreExecute() {
		// Resets host.mode so an earlier run's value does not decide clashes here.
		host.mode = 0;
		// Only the download flag is cleared, matching the single flag that
		// RemoteMoveCancelListener sets.
		host.callback.setDownloadCancelled(false);
		progressDialog = ProgressDialogs.createHorizontalProgressDialog(host.context, host.context.getString(R.string.moving), "");
		progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, host.context.getString(R.string.cancel), 
			new RemoteMoveCancelListener(this));
		progressDialog.show();
		progressDialog.setProgress(0);
		
		host.wifiLock.acquire();
		host.wakeLock.acquire();
		
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(String... params) {
		performMove(params);
		return null;
	}
	
	protected Void performMove(String... params) {
		moveFiles();
		return null;
	}
	
	@Override
	protected void onProgressUpdate(String... values) {
		updateProgress(values);
	}
	
	protected void updateProgress(String... values) {
		progressDialog.setMessage(values[0]);
		// Example: doneBytes 1500 of totalBytes 3000 gives 50; a totalBytes of 0 gives NaN, which
		// the cast turns into 0.
		percent = (int) (100 * ((double) doneBytes / totalBytes));
		progressDialog.setProgress(percent);
		NdLog.logDebug("@@@@@@", "" + percent);
		super.onProgressUpdate(values);
	}
	
	@Override
	protected void onPostExecute(Void result) {
		onMoveFinished(result);
	}
	
	@Override
	protected void onCancelled() {
		host.wifiLock.release();
		host.wakeLock.release();
		progressDialog.dismiss();
		activity.reload();
		super.onCancelled();
	}
	
	protected void onMoveFinished(Void result) {
		host.wifiLock.release();
		host.wakeLock.release();
		progressDialog.dismiss();
		activity.reload();
		DialogUtils.showMessageDialog(host.context, "", host.context.getString(R.string.operation_complete), host.createTransferTask(activity));
		super.onPostExecute(result);
	}
	
	private void moveFiles() {
		
		for(FileEntry file : MoveMachine.sourceFiles) {
			file.children = new ArrayList<FileEntry>();
			// A failed size lookup shows an error and stops the move before anything is copied
			// or deleted.
			try {
				totalBytes += FileSizeCalculator.calculateTotalSize(host.callback, MoveMachine.sourceUid, MoveMachine.sourceIp, MoveMachine.sourcePort, host.context, file, file.children, MoveMachine.sourcePartition);
			} catch(IOException e) {
				e.printStackTrace();
				host.showSizeError(activity, R.string.error_file_move);
				cancel(true);
				return;
			} catch(XmlPullParserException e) {
				e.printStackTrace();
				host.showSizeError(activity, R.string.error_file_move);
				cancel(true);
				return;
			} catch(UnauthorizedException e) {
				e.printStackTrace();
				host.showSizeError(activity, R.string.error_file_move);
				cancel(true);
				return;
			}
		}
		
		//Return if not enough storage
		NdLog.logDebug("MoveMachine", "totalSize: " + String.valueOf(totalBytes));
		// Space is checked on the local file system at destDir, because the files are written
		// there directly.
		if(!FileUtil.hasEnoughSpace(totalBytes, MoveMachine.destDir)) {
			host.showInsufficientStorage(activity);
			cancel(true);
			return;
		}
		
		FileEntry correspondentFile = null;
		List<String> historyForDelete = new ArrayList<String>();
		
		for(FileEntry file : MoveMachine.sourceFiles) {
			if(isCancelled()) {
				break;
			}
			
			publishProgress(file.name);
			
			correspondentFile = null;
			
			for(FileEntry localfile : MoveMachine.destFiles) {
				if(localfile.name.equals(file.name)) {
					correspondentFile = localfile;
					break;
				}
			}
			
			// mode 2 replaces every existing entry, 4 skips them all, 3 skips only this one
			if(correspondentFile != null) {
				if(host.mode == 2) {
					//Delete corresponding file, continuing to copy
					FileUtil.deleteRecursive(new File(correspondentFile.path));
				} else if(host.mode == 4) {
					//Continue to next iteration
					continue;
				} else {
					host.showFileError(activity, file.name);
					// host.mode is read again after showFileError: 3 or 4 skips this entry, and
					// any other value removes the local clash.
					if(host.mode == 4 || host.mode == 3) {
						continue;
					}
					// Deleting recursively means a same-named local directory goes with all its
					// contents.
					FileUtil.deleteRecursive(new File(correspondentFile.path));
				}
			}
			
			host.historyIterator = file.children.listIterator();
			while(host.historyIterator.hasNext()) {
				FileEntry fileEntry = (FileEntry) host.historyIterator.next();
				if(isCancelled()) {
					historyForDelete.clear();
					break;
				}
				
				publishProgress(fileEntry.name);
				
				String destPath = "";
				
				if(MoveMachine.destDir.endsWith("/")) {
					// Example: sourceDir "/a/", destDir "/b/", path "/a/x" gives "/b" + "/x" =
					// "/b/x".
					destPath = MoveMachine.destDir.substring(0, MoveMachine.destDir.length() - 1) + fileEntry.path.substring(MoveMachine.sourceDir.endsWith("/") ? MoveMachine.sourceDir.length() - 1 : MoveMachine.sourceDir.length());
				} else {
					destPath = MoveMachine.destDir + fileEntry.path.substring(MoveMachine.sourceDir.endsWith("/") ? MoveMachine.sourceDir.length() - 1 : MoveMachine.sourceDir.length());
				}
				
				NdLog.logDebug("destPath", destPath);
				
				// destPath is the final local location, so the download writes in place with no
				// staging copy.
				File localFile = new File(destPath);
				String parentDir = FileSizeCalculator.getParentPath(fileEntry.path);
				host.deleteRemoteItemsAfter(historyForDelete, parentDir);
				
				try {
					// type 2 is a directory
					if(fileEntry.type == 2) {
						//create new directory
						NdLog.logDebug("Creating...", destPath);
						FileUtil.makeDirectory(localFile);
						FileUtil.refreshMediaScan(host.context, localFile);
						// Recorded by source path for the final host.deleteAllRemoteItems call.
						historyForDelete.add(fileEntry.path);
					} else {
						NdLog.logDebug("Moving...",  fileEntry.path);
						FileCommands cmd = new FileCommands();
						cmd.downloadFile(host.callback, MoveMachine.sourceUid, MoveMachine.sourceIp, MoveMachine.sourcePort, fileEntry.remotePath, localFile, new RemoteMoveProgressListener(this));
						// Counted once the download call returns; the listener only covers bytes
						// within the current file.
						doneBytes += fileEntry.size;
						FileUtil.scanFile(host.context, localFile);
						
						
						if(!isCancelled()) {
							try {
								// The remote source is deleted only when not cancelled; parse or
								// authorization failures here are only logged and the walk goes
								// on.
								cmd.deleteFile(host.callback, MoveMachine.sourceUid, MoveMachine.sourceIp, MoveMachine.sourcePort, fileEntry.path, MoveMachine.sourcePartition);
							} catch(XmlPullParserException e) {
								e.printStackTrace();
							} catch(UnauthorizedException e) {
								e.printStackTrace();
							}
						} else {
							historyForDelete.clear();
						}
					}
				} catch (IOException e) {
					// An IOException from making the directory, downloading or deleting clears the
					// history and shows an error, and then the walk moves to the next child.
					historyForDelete.clear();
					host.showMoveError(host.context, activity);
					e.printStackTrace();
				}
			}
		}
		// Receives only the directories recorded since the last clear.
		host.deleteAllRemoteItems(historyForDelete);
	}
}
