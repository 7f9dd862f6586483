/*
 * Uploads entries from local storage to a remote device on an AsyncTask and deletes each local
 * file once its upload succeeds. moveFiles sizes the sources with FileUtil.collectEntries, checks
 * destination space and settles name clashes by host.mode. It then walks each entry's children:
 * directories are created remotely, and files are uploaded while LocalMoveProgressListener reports
 * bytes. totalBytes keeps the plain size because each file is sent in one upload. onPreExecute
 * takes the host's locks, and onCancelled or onMoveFinished releases them.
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

class LocalMoveTask extends AsyncTask<String, String, Void> {
	final MoveMachine host;

	private StorageBrowserFragment activity;
	/**
	 * Created in onPreExecute; updateProgress and LocalMoveProgressListener both write to it.
	 */
	ProgressDialog progressDialog;
	/**
	 * Highest percentage shown; the listener only raises it, while updateProgress recomputes it
	 * from whole files.
	 */
	int percent;
	long totalBytes;
	/**
	 * Sum of sizes of fully uploaded files; the listener adds the current file's bytes on top of
	 * it.
	 */
	long doneBytes;
	
	public LocalMoveTask(MoveMachine host, StorageBrowserFragment activity) {
		this.host = host;
		this.activity = activity;
	}
	
	@Override
	protected void onPreExecute() {
		// Resets host.mode so an earlier run's value does not decide clashes here.
		host.mode = 0;
		// Only the upload flag is cleared because this task only uploads and its cancel listener
		// sets only that flag.
		host.callback.setUploadCancelled(false);
		progressDialog = ProgressDialogs.createHorizontalProgressDialog(host.context, host.context.getString(R.string.moving), "");
		progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, host.context.getString(R.string.cancel), 
			new LocalMoveCancelListener(this));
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
		// Example: doneBytes 1000 of totalBytes 4000 gives 25; a totalBytes of 0 gives NaN, which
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
			// Fills file.children with local entries and adds the returned byte count to the
			// total; unlike the remote variants, there is no error path here.
			totalBytes += FileUtil.collectEntries(host.context, file, file.children);
		}
		
		//Return if not enough storage
		NdLog.logDebug("MoveMachine", "totalSize: " + String.valueOf(totalBytes));
		// Not enough room cancels before any upload, and onCancelled does the cleanup.
		if(!FileSizeCalculator.hasEnoughSpace(host.callback, MoveMachine.destUid, MoveMachine.destIp, MoveMachine.destPort, totalBytes, MoveMachine.destPartition)) {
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
			
			// Only names are compared against the destination listing.
			for(FileEntry localfile : MoveMachine.destFiles) {
				if(localfile.name.equals(file.name)) {
					correspondentFile = localfile;
					break;
				}
			}
			
			// mode 2 replaces every existing entry, 4 skips them all, 3 skips only this one
			if(correspondentFile != null) {
				if(host.mode == 2) {
					try {
						FileCommands cmd = new FileCommands();
						cmd.deleteFile(host.callback, MoveMachine.destUid, MoveMachine.destIp, MoveMachine.destPort, correspondentFile.path, MoveMachine.destPartition);
					} catch(IOException e) {
						e.printStackTrace();
					} catch(XmlPullParserException e) {
						e.printStackTrace();
					} catch(UnauthorizedException e) {
						e.printStackTrace();
					}
					
				} else if(host.mode == 4) {
					continue;
				} else {
					host.showFileError(activity, file.name);
					// host.mode is read again after showFileError: 3 or 4 skips this entry, and
					// any other value deletes the remote clash.
					if(host.mode == 4 || host.mode == 3) {
						continue;
					}
					try {
						FileCommands cmd = new FileCommands();
						cmd.deleteFile(host.callback, MoveMachine.destUid, MoveMachine.destIp, MoveMachine.destPort, correspondentFile.path, MoveMachine.destPartition);
					} catch(IOException e) {
						e.printStackTrace();
					} catch(XmlPullParserException e) {
						e.printStackTrace();
					} catch(UnauthorizedException e) {
						e.printStackTrace();
					}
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
				
				// An empty sourceDir leaves no prefix to strip, so the child goes straight under
				// destDir by name. Example: destDir "/b/" and name "f" give "/b/f".
				if(MoveMachine.sourceDir.equals("")) {
					if(MoveMachine.destDir.endsWith("/")) {
						destPath = MoveMachine.destDir.substring(0, MoveMachine.destDir.length() - 1) + File.separator + fileEntry.name;
					} else {
						destPath = MoveMachine.destDir + File.separator + fileEntry.name;
					}
				} else {
					if(MoveMachine.destDir.endsWith("/")) {
						// Strips the sourceDir prefix and puts destDir in its place. Example:
						// sourceDir "/sd/a", destDir "/b", path "/sd/a/x" gives "/b" + "/x" =
						// "/b/x".
						destPath = MoveMachine.destDir.substring(0, MoveMachine.destDir.length() - 1) + fileEntry.path.substring(MoveMachine.sourceDir.endsWith("/") ? MoveMachine.sourceDir.length() - 1 : MoveMachine.sourceDir.length());
					} else {
						destPath = MoveMachine.destDir + fileEntry.path.substring(MoveMachine.sourceDir.endsWith("/") ? MoveMachine.sourceDir.length() - 1 : MoveMachine.sourceDir.length());
					}
				}
				
				NdLog.logDebug("destPath", destPath);
				
				// The child's own path is the upload source, and its parent directory is what
				// host.deleteItemsAfter receives.
				File localFile = new File(fileEntry.path);
				String parentDir = localFile.getParent();
				host.deleteItemsAfter(host.context, historyForDelete, parentDir);
				
				try {
					// type 2 is a directory
					if(fileEntry.type == 2) {
						NdLog.logDebug("Creating...", destPath);
						FileCommands cmd = new FileCommands();
						if(cmd.createFile(host.callback, MoveMachine.destUid, MoveMachine.destIp, MoveMachine.destPort, destPath, MoveMachine.destPartition)) {
							// Local paths of created directories are recorded for
							// host.deleteAllItems at the end.
							historyForDelete.add(fileEntry.path);
						}
					} else {
						
						NdLog.logDebug("Moving...",  fileEntry.path);
						if(!isCancelled()) {
							FileCommands cmd = new FileCommands();
							boolean success = cmd.uploadFile(host.callback, MoveMachine.destUid, MoveMachine.destIp, MoveMachine.destPort, localFile, destPath, MoveMachine.destPartition, new LocalMoveProgressListener(this));
							
							if(success) {
								// Counts the whole file, then removes the local copy and passes
								// its path to FileUtil.scanFile.
								doneBytes += fileEntry.size;
								FileUtil.deleteRecursive(localFile);
								FileUtil.scanFile(host.context, localFile);
							} else {
								historyForDelete.clear();
								host.showMoveError(host.context, activity);
							}
						}
					}
				} catch(XmlPullParserException e) {
					historyForDelete.clear();
					host.showMoveError(host.context, activity);
					e.printStackTrace();
				} catch (IOException e) {
					// After a cancel, the partly written destination path is deleted instead of
					// showing an error; the history is cleared either way.
					if(isCancelled()) {
						try {
							FileCommands cmd = new FileCommands();
							cmd.deleteFile(host.callback, MoveMachine.destUid, MoveMachine.destIp, MoveMachine.destPort, destPath, MoveMachine.destPartition);
						} catch(IOException ex) {
							ex.printStackTrace();
						} catch(XmlPullParserException ex) {
							ex.printStackTrace();
						} catch(UnauthorizedException ex) {
							ex.printStackTrace();
						}
					} else {
						host.showMoveError(host.context, activity);
					}
					historyForDelete.clear();
					e.printStackTrace();
				} catch(UnauthorizedException e) {
					historyForDelete.clear();
					host.showMoveError(host.context, activity);
					e.printStackTrace();
				}
			}
		}
		// Receives only the directories recorded since the last clear.
		host.deleteAllItems(host.context, historyForDelete);
	}
	
}
