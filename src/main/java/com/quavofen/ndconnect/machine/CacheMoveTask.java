/*
 * Moves entries from one remote device to another through the app's external cache directory, on
 * an AsyncTask. moveFiles sizes every source entry and fills its children list, then checks free
 * space on the destination. For each entry it settles a name clash by host.mode and walks the
 * children: directories are created remotely, and files are downloaded to the cache, uploaded and
 * then deleted from the source. The two progress listeners share state with the task through the
 * package-visible fields percent, totalBytes, doneBytes and segmentBytes. onPreExecute takes the
 * host's Wi-Fi and wake locks, and onCancelled or onMoveFinished releases them and dismisses the
 * dialog.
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

class CacheMoveTask extends AsyncTask<String, String, Void> {
	final MoveMachine host;

	private StorageBrowserFragment activity;
	/**
	 * Created in onPreExecute, so it is null until then; updateProgress and both listeners write
	 * to it.
	 */
	ProgressDialog progressDialog;
	/**
	 * Highest percentage shown so far; the listeners only raise it, while updateProgress
	 * recomputes it from doneBytes and can set it lower.
	 */
	int percent;
	/**
	 * Sum of all child sizes, doubled after the space check so that each byte counts once for the
	 * download and once for the upload.
	 */
	long totalBytes;
	long doneBytes;
	/**
	 * Bytes of the current file already counted as downloaded; CacheSecondProgressListener adds it
	 * so upload progress starts where the download ended. Reset to zero for each child.
	 */
	long segmentBytes;
	
	public CacheMoveTask(MoveMachine host, StorageBrowserFragment activity) {
		this.host = host;
		this.activity = activity;
	}
	
	@Override
	protected void onPreExecute() {
		// Resets host.mode so a value left by an earlier run does not decide name clashes in this
		// one.
		host.mode = 0;
		// Both flags are cleared here because the cancel listener sets them on the shared callback
		// and they stay set after a run.
		host.callback.setDownloadCancelled(false);
		host.callback.setUploadCancelled(false);
		progressDialog = ProgressDialogs.createHorizontalProgressDialog(host.context, host.context.getString(R.string.moving), "");
		progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, host.context.getString(R.string.cancel), 
			new CacheMoveCancelListener(this));
		progressDialog.show();
		progressDialog.setProgress(0);
		
		// Held for the whole run; released in onCancelled or onMoveFinished, whichever ends the
		// task.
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
		// Worked on whole files only, e.g. doneBytes 600 of totalBytes 2000 gives 30. If
		// totalBytes is 0, the double division gives NaN, which the int cast turns into 0.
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
		// AsyncTask calls this instead of onPostExecute once cancel(true) has run, including after
		// the early returns in moveFiles, so it has to undo everything onPreExecute set up.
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
			// file.children is replaced with an empty list and passed to calculateTotalSize; the
			// copy loop below walks whatever that list then holds.
			file.children = new ArrayList<FileEntry>();
			try {
				totalBytes += FileSizeCalculator.calculateTotalSize(host.callback, MoveMachine.sourceUid, MoveMachine.sourceIp, MoveMachine.sourcePort, host.context, file, file.children, MoveMachine.sourcePartition);
			} catch(IOException e) {
				// Any sizing failure shows an error and cancels before anything is copied or
				// deleted.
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
		if(!FileSizeCalculator.hasEnoughSpace(host.callback, MoveMachine.destUid, MoveMachine.destIp, MoveMachine.destPort, totalBytes, MoveMachine.destPartition)) {
			host.showInsufficientStorage(activity);
			cancel(true);
			return;
		} else {
			// Doubled only after the check, so the space test uses the real size while progress
			// counts the download and the upload separately.
			totalBytes *= 2;
		}
		
		FileEntry correspondentFile = null;
		// Source paths of directories created at the destination; passed to
		// host.deleteRemoteItemsAfter and deleteAllRemoteItems, and cleared on any failure or
		// cancel.
		List<String> historyForDelete = new ArrayList<String>();
		
		for(FileEntry file : MoveMachine.sourceFiles) {
			if(isCancelled()) {
				break;
			}
			
			publishProgress(file.name);
			
			correspondentFile = null;
			
			// A clash is any destination entry whose name equals the top-level source entry's
			// name; types are not compared.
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
					// any other value falls through to deleting the clashing destination entry.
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
				segmentBytes = 0;
				if(isCancelled()) {
					// Clearing the history here means the final deleteAllRemoteItems call receives
					// an empty list.
					historyForDelete.clear();
					break;
				}
				
				publishProgress(fileEntry.name);
				
				String destPath = "";
				
				if(MoveMachine.destDir.endsWith("/")) {
					// Swaps the sourceDir prefix of the child's path for destDir with a single
					// slash between them. Example: sourceDir "/a/", destDir "/b/", path "/a/x/y"
					// gives "/b" + "/x/y" = "/b/x/y".
					destPath = MoveMachine.destDir.substring(0, MoveMachine.destDir.length() - 1) + fileEntry.path.substring(MoveMachine.sourceDir.endsWith("/") ? MoveMachine.sourceDir.length() - 1 : MoveMachine.sourceDir.length());
				} else {
					destPath = MoveMachine.destDir + fileEntry.path.substring(MoveMachine.sourceDir.endsWith("/") ? MoveMachine.sourceDir.length() - 1 : MoveMachine.sourceDir.length());
				}
				
				NdLog.logDebug("destPath", destPath);
				
				// Staging file in the external cache directory, named after the child; the finally
				// block removes it whatever the outcome.
				File localFile = new File(host.context.getExternalCacheDir(), fileEntry.name);
				String parentDir = FileSizeCalculator.getParentPath(fileEntry.path);
				host.deleteRemoteItemsAfter(historyForDelete, parentDir);
				
				try {
					// type 2 is a directory
					if(fileEntry.type == 2) {
						NdLog.logDebug("Creating...", destPath);
						FileCommands cmd = new FileCommands();
						if(cmd.createFile(host.callback, MoveMachine.destUid, MoveMachine.destIp, MoveMachine.destPort, destPath, MoveMachine.destPartition)) {
							// Only directories created successfully are recorded, by their source
							// path.
							historyForDelete.add(fileEntry.path);
						} else {
							host.showMoveError(host.context, activity);
						}
					} else {
						
						NdLog.logDebug("Moving...",  fileEntry.path);
						FileCommands cmd = new FileCommands();
						cmd.downloadFile(host.callback, MoveMachine.sourceUid, MoveMachine.sourceIp, MoveMachine.sourcePort, fileEntry.remotePath, localFile, new CacheFirstProgressListener(this));
						// Counts the download half so upload progress carries on from it.
						segmentBytes = fileEntry.size;
						if(!isCancelled()) {
							boolean success = cmd.uploadFile(host.callback, MoveMachine.destUid, MoveMachine.destIp, MoveMachine.destPort, localFile, destPath, MoveMachine.destPartition, new CacheSecondProgressListener(this));
							if(success) {
								// Adds the file twice, once per leg, to match the doubled
								// totalBytes; the source file is deleted only after a successful
								// upload.
								doneBytes += fileEntry.size * 2;
								cmd.deleteFile(host.callback, MoveMachine.sourceUid, MoveMachine.sourceIp, MoveMachine.sourcePort, fileEntry.path, MoveMachine.sourcePartition);
							} else {
								historyForDelete.clear();
								host.showMoveError(host.context, activity);
							}
						} else {
							historyForDelete.clear();
						}
					}
				} catch(XmlPullParserException e) {
					historyForDelete.clear();
					host.showMoveError(host.context, activity);
					e.printStackTrace();
				} catch (IOException e) {
					// If the task was cancelled, the destination path is deleted and no error is
					// shown; otherwise the error dialog appears. The history is cleared in both
					// cases.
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
				} catch (UnauthorizedException e) {
					historyForDelete.clear();
					host.showMoveError(host.context, activity);
					e.printStackTrace();
				} finally {
					// Runs after errors and cancels too, so no staged copy is left in the cache.
					FileUtil.deleteRecursive(localFile);
				}
			}
		}
		// Receives only the directories recorded since the last clear.
		host.deleteAllRemoteItems(historyForDelete);
	}
	
}
