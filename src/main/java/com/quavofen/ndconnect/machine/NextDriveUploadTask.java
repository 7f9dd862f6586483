/*
 * Uploads the selected local entries to a remote drive on a background thread. The drive is
 * reached through copyMachine.callback with CopyMachine's destination uid, IP, port and partition.
 * onPreExecute resets the clash answer and the upload-cancelled flag, shows the progress dialog
 * and takes the Wi-Fi and wake locks. doInBackground sizes the local trees, asks the remote side
 * whether the destination partition has room, and deletes clashing remote entries as userAction
 * directs. It then creates remote folders and uploads files, sharing its byte counters with
 * NextDriveUploadProgressListener. The run ends in onPostExecute or onCancelled, each of which
 * releases both locks and dismisses the dialog.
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

class NextDriveUploadTask extends AsyncTask<String, String, Void> {
    ProgressDialog progressDialog;
    /**
     * Sum of the sizes returned by FileUtil.collectEntries for all sources, and the denominator of
     * every percentage.
     */
    long totalBytes;
    /**
     * Bytes of files uploaded so far, raised only when uploadFile reports success.
     */
    long copiedBytes;
    /**
     * Last percentage shown, shared with NextDriveUploadProgressListener so its reports only move
     * the bar forward.
     */
    int progressPercent;
    final CopyMachine copyMachine;
    private StorageBrowserFragment activity;

    public NextDriveUploadTask(CopyMachine copyMachine, StorageBrowserFragment activity) {
        this.copyMachine = copyMachine;
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        // Cleared so that a clash answer or cancel flag left from an earlier run doesn't carry
        // into this one.
        copyMachine.userAction = 0;
        copyMachine.callback.setUploadCancelled(false);
        progressDialog = ProgressDialogs.createHorizontalProgressDialog(copyMachine.context, copyMachine.context.getString(R.string.copying), "");
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, copyMachine.context.getString(R.string.cancel), new NextDriveUploadCancelListener(this));
        progressDialog.show();
        progressDialog.setProgress(0);
        // Both locks are held for the whole transfer. They are released in onCancelled or in
        // finishCopy, and AsyncTask runs only one of those two paths.
        copyMachine.wifiLock.acquire();
        copyMachine.wakeLock.acquire();
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(String... params) {
        copyFiles();
        return null;
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        progressDialog.setMessage(progress[0]);
        // Recomputes from finished files only. With both counts at 0, NaN casts to 0.
        progressPercent = (int) (((double) copiedBytes / totalBytes) * 100);
        progressDialog.setProgress(progressPercent);
        NdLog.logDebug("@@@@@@",progressPercent+"");
        super.onProgressUpdate(progress);
    }

    @Override
    protected void onCancelled() {
        // Reached after every cancel(true), including the insufficient-space path, so the locks
        // are freed there too.
        copyMachine.wifiLock.release();
        copyMachine.wakeLock.release();
        progressDialog.dismiss();
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Void result) {
        finishCopy(result);
        super.onPostExecute(result);
    }

    protected void finishCopy(Void result) {
        copyMachine.wifiLock.release();
        copyMachine.wakeLock.release();
        progressDialog.dismiss();
        DialogUtils.showResultDialog(copyMachine.context, "", copyMachine.context.getString(R.string.operation_complete), copyMachine.createTransferTask(activity));
    }

    private void copyFiles() {
        for (FileEntry sourceFileEntry : CopyMachine.sourceFiles) {
            // Fresh child list per source, filled and sized by collectEntries, so an entry reused
            // from an earlier run doesn't keep old children.
            sourceFileEntry.children = new ArrayList<FileEntry>();
            totalBytes += FileUtil.collectEntries(copyMachine.context, sourceFileEntry, sourceFileEntry.children);
        }

        NdLog.logDebug("CopyMachine", "totalSize: " + String.valueOf(totalBytes));

        // Free space is queried on the remote destination partition, not on the device.
        if (FileSizeCalculator.hasEnoughSpace(copyMachine.callback, CopyMachine.destUid, CopyMachine.destIp, CopyMachine.destPort, totalBytes, CopyMachine.destPartition)) {
            for (FileEntry sourceFileEntry : CopyMachine.sourceFiles) {
                if (!isCancelled()) {
                    publishProgress(sourceFileEntry.name);

                    // check if file exit in destination path
                    FileEntry destFileEntry = null;
                    // Matches by name only, against the listing held in CopyMachine.destFiles.
                    for (FileEntry destFile : CopyMachine.destFiles) {
                        if (destFile.name.equals(sourceFileEntry.name)) {
                            destFileEntry = destFile;
                            break;
                        }
                    }

                    if (destFileEntry != null) {
                        // userAction: 2 overwrites the existing entry, 3 and 4 skip it
                        if (copyMachine.userAction == 2) {
                            // delete file
                            try {
                                // Errors from the remote delete are only printed, and the upload
                                // of this entry still goes ahead.
                                new FileCommands().deleteFile(copyMachine.callback, CopyMachine.destUid, CopyMachine.destIp, CopyMachine.destPort, destFileEntry.path, CopyMachine.destPartition);
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (XmlPullParserException e) {
                                e.printStackTrace();
                            } catch (UnauthorizedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Once 4 is set, further clashes are skipped without asking again.
                            if (copyMachine.userAction == 4) {
                                continue;
                            }
                            // userAction is read again after showFileError returns, so its value
                            // then decides between skipping this entry and deleting the remote one
                            // first.
                            copyMachine.showFileError(activity, sourceFileEntry.name);
                            if (copyMachine.userAction == 4 || copyMachine.userAction == 3) {
                                continue;
                            }
                            // on continue, delete the existing filee prior to copying
                            try {
                                new FileCommands().deleteFile(copyMachine.callback, CopyMachine.destUid, CopyMachine.destIp, CopyMachine.destPort, destFileEntry.path, CopyMachine.destPartition);
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (XmlPullParserException e) {
                                e.printStackTrace();
                            } catch (UnauthorizedException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // The iterator is kept on copyMachine, and it walks the children collected in
                    // the sizing pass.
                    copyMachine.fileIterator = sourceFileEntry.children.listIterator();
                    while (copyMachine.fileIterator.hasNext()) {
                        FileEntry fileEntry = (FileEntry) copyMachine.fileIterator.next();
                        if (!isCancelled()) {
                            publishProgress(fileEntry.name);

                            String destPath;
                            // With an empty sourceDir, each child goes directly under destDir by
                            // name: destDir "/d/" and name "a.txt" give "/d/a.txt".
                            if (CopyMachine.sourceDir.equals("")) {
                                destPath = CopyMachine.destDir.endsWith("/") ? CopyMachine.destDir.substring(0, CopyMachine.destDir.length() - 1) : CopyMachine.destDir;
                                destPath += File.separator + fileEntry.name;
                            } else {
                                // Otherwise the part after sourceDir is kept: sourceDir "/s/" and
                                // path "/s/x/a.txt" give "/x/a.txt", so destDir "/d" yields
                                // "/d/x/a.txt".
                                destPath = CopyMachine.destDir.endsWith("/") ? CopyMachine.destDir.substring(0, CopyMachine.destDir.length() - 1) : CopyMachine.destDir;
                                destPath += fileEntry.path.substring(CopyMachine.sourceDir.endsWith("/") ? CopyMachine.sourceDir.length() - 1 : CopyMachine.sourceDir.length());
                            }
                            NdLog.logDebug("destPath", destPath);

                            // source is used only for file uploads; directories are made remotely
                            // by path alone.
                            File source = new File(fileEntry.path);
                            try {
                                // type 2 is a directory
                                if (fileEntry.type == 2) {

                                    // Each directory entry becomes a remote createFile call at
                                    // destPath, with nothing added to copiedBytes.
                                    new FileCommands().createFile(copyMachine.callback, CopyMachine.destUid, CopyMachine.destIp, CopyMachine.destPort, destPath, CopyMachine.destPartition);

                                } else {
                                    // A cancel between the loop check and here skips the upload,
                                    // and the loop then stops at the next entry.
                                    if (!isCancelled()) {
                                        // uploadFile reports this file's bytes through a per-file
                                        // listener and returns a success flag. A false result is
                                        // reported and leaves the file out of copiedBytes.
                                        boolean result = new FileCommands().uploadFile(copyMachine.callback, CopyMachine.destUid, CopyMachine.destIp, CopyMachine.destPort, source, destPath, CopyMachine.destPartition, new NextDriveUploadProgressListener(this));
                                        if (result) {
                                            copiedBytes += fileEntry.size;
                                        } else {
                                            NdLog.logDebug("CopyMachine", "fromLocalToNextDrive(),upload return false");
                                            copyMachine.showCopyError(copyMachine.context, activity);
                                        }
                                    }

                                }
                            } catch (XmlPullParserException e) {
                                NdLog.logDebug("CopyMachine", "XmlPullParserException: " + e.getMessage());
                                copyMachine.showCopyError(copyMachine.context, activity);
                                e.printStackTrace();
                            } catch (IOException e) {
                                NdLog.logDebug("CopyMachine", "fromLocalToNextDrive(), IOException: " + e.getMessage());
                                // An IOException after cancel deletes whatever sits at destPath on
                                // the remote side and shows no error. Without a cancel, the error
                                // is reported and the loop moves on.
                                if (isCancelled()) {
                                    try {
                                        new FileCommands().deleteFile(copyMachine.callback, CopyMachine.destUid, CopyMachine.destIp, CopyMachine.destPort, destPath, CopyMachine.destPartition);
                                    } catch (IOException e1) {
                                        e1.printStackTrace();
                                    } catch (XmlPullParserException e1) {
                                        e1.printStackTrace();
                                    } catch (UnauthorizedException e1) {
                                        e1.printStackTrace();
                                    }
                                } else {
                                    copyMachine.showCopyError(copyMachine.context, activity);
                                }
                                e.printStackTrace();
                            } catch (UnauthorizedException e) {
                                NdLog.logDebug("CopyMachine", "fromLocalToNextDrive(), UnauthorizedException: " + e.getMessage());
                                // Authorization failures are reported per entry like other copy
                                // errors, and the loop continues.
                                copyMachine.showCopyError(copyMachine.context, activity);
                                e.printStackTrace();
                            }

                        } else {
                            break;
                        }
                    }
                } else {
                    break;
                }
            }
        } else {
            NdLog.logDebug("CopyMachine", "Dest Storage not enough");
            copyMachine.showInsufficientStorage(activity);
            // cancel(true) leads to onCancelled, which releases the locks and skips the result
            // dialog.
            cancel(true);
        }
    }
}
