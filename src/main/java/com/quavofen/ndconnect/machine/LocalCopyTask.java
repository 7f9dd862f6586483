/*
 * Copies the selected local entries into a local destination folder on a background thread, while
 * a horizontal progress dialog shows the current name and percentage. onPreExecute resets the
 * shared clash answer and the FileUtil cancel flag, then shows the dialog. doInBackground sizes
 * every source tree, checks free space, then walks each tree, creating directories and copying
 * files. Name clashes with CopyMachine.destFiles are settled through copyMachine.userAction.
 * totalBytes, copiedBytes and progressPercent are shared with LocalCopyProgressListener. The run
 * ends either in onPostExecute with a result dialog or in onCancelled, which only dismisses the
 * dialog.
 */
package com.quavofen.ndconnect.machine;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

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

class LocalCopyTask extends AsyncTask<String, String, Void> {
    ProgressDialog progressDialog;
    /**
     * Sum of the sizes returned by FileUtil.collectEntries for all sources, and the denominator of
     * every percentage.
     */
    long totalBytes;
    /**
     * Bytes of files fully copied so far. It grows by each file's size after its copy returns, so
     * directory entries add nothing.
     */
    long copiedBytes;
    /**
     * Last percentage pushed to the dialog, shared with LocalCopyProgressListener so it can tell
     * whether a report moves the bar forward.
     */
    int progressPercent;
    final CopyMachine copyMachine;
    private StorageBrowserFragment activity;

    public LocalCopyTask(CopyMachine copyMachine, StorageBrowserFragment activity) {
        this.copyMachine = copyMachine;
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        // Cleared so that an answer left from an earlier run doesn't skip or overwrite anything
        // here. The FileUtil flag is reset for the same reason, since the cancel button sets it.
        copyMachine.userAction = 0;
        FileUtil.setCancelled(false);
        progressDialog = ProgressDialogs.createHorizontalProgressDialog(copyMachine.context, copyMachine.context.getString(R.string.copying), "");
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, copyMachine.context.getString(R.string.cancel), new LocalCopyCancelListener(this));
        progressDialog.show();
        progressDialog.setProgress(0);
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
        // Recomputes from finished files only. With copiedBytes and totalBytes both 0, the
        // division gives NaN and the cast yields 0.
        progressPercent = (int) (((double) copiedBytes / totalBytes) * 100);
        progressDialog.setProgress(progressPercent);
        NdLog.logDebug("@@@@@@",progressPercent+"");
        super.onProgressUpdate(progress);
    }

    @Override
    protected void onCancelled() {
        // Runs instead of onPostExecute after any cancel(true), including the insufficient-space
        // path, so no result dialog appears then.
        progressDialog.dismiss();
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Void result) {
        finishCopy(result);
        super.onPostExecute(result);
    }

    protected void finishCopy(Void result) {
        progressDialog.dismiss();
        // The result dialog is given a transfer task that copyMachine builds for this fragment.
        DialogUtils.showResultDialog(copyMachine.context, "", copyMachine.context.getString(R.string.operation_complete), copyMachine.createTransferTask(activity));
    }

    private void copyFiles() {
        // First pass: gives each source a fresh child list, which collectEntries fills and sizes,
        // so an entry reused from an earlier run doesn't keep old children.
        for (FileEntry sourceFileEntry : CopyMachine.sourceFiles) {
            sourceFileEntry.children = new ArrayList<FileEntry>();
            totalBytes += FileUtil.collectEntries(copyMachine.context, sourceFileEntry, sourceFileEntry.children);
        }

        NdLog.logDebug("CopyMachine", "totalSize: " + String.valueOf(totalBytes));
        // Nothing is copied unless the destination can hold the whole total. Otherwise the user is
        // told and the task is cancelled.
        if (FileUtil.hasEnoughSpace(totalBytes, CopyMachine.destDir)) {
            for (FileEntry sourceFileEntry : CopyMachine.sourceFiles) {
                // Cancellation is checked before each source and each child, so a cancel takes
                // effect at the next entry boundary.
                if (!isCancelled()) {
                    publishProgress(sourceFileEntry.name);

                    // check if file exit in destination path
                    FileEntry destFileEntry = null;
                    // Matches by name only, and only against the listing held in
                    // CopyMachine.destFiles.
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
                            FileUtil.deleteRecursive(new File(destFileEntry.path));
                        } else {
                            // Once 4 is set, further clashes are skipped without asking again.
                            if (copyMachine.userAction == 4) {
                                continue;
                            }
                            // userAction is read again after showFileError returns, so whatever
                            // value it holds then decides between skipping this entry and deleting
                            // the existing one before copying.
                            copyMachine.showFileError(activity, sourceFileEntry.name);
                            if (copyMachine.userAction == 4 || copyMachine.userAction == 3) {
                                continue;
                            }
                            // on continue, delete the existing filee prior to copying
                            FileUtil.deleteRecursive(new File(destFileEntry.path));
                        }
                    }


                    // The iterator is kept on copyMachine, and it walks the children collected in
                    // the first pass.
                    copyMachine.fileIterator = sourceFileEntry.children.listIterator();
                    while (copyMachine.fileIterator.hasNext()) {
                        FileEntry fileEntry = (FileEntry) copyMachine.fileIterator.next();
                        if (!isCancelled()) {
                            publishProgress(fileEntry.name);

                            String destPath;
                            // With an empty sourceDir, each child lands directly under destDir by
                            // name: destDir "/d/" and name "a.txt" give "/d/a.txt".
                            if (CopyMachine.sourceDir.equals("")) {
                                destPath = CopyMachine.destDir.endsWith("/") ? CopyMachine.destDir.substring(0, CopyMachine.destDir.length() - 1) : CopyMachine.destDir;
                                destPath += File.separator + fileEntry.name;
                            } else {
                                // Otherwise the part of the path after sourceDir is kept. Both
                                // "/s/" and "/s" cut "/s/x/a.txt" at index 2, giving "/x/a.txt",
                                // so destDir "/d/" yields "/d/x/a.txt".
                                destPath = CopyMachine.destDir.endsWith("/") ? CopyMachine.destDir.substring(0, CopyMachine.destDir.length() - 1) : CopyMachine.destDir;
                                destPath += fileEntry.path.substring(CopyMachine.sourceDir.endsWith("/") ? CopyMachine.sourceDir.length() - 1 : CopyMachine.sourceDir.length());
                            }
                            NdLog.logDebug("destPath", destPath);
                            File source = new File(fileEntry.path);
                            File target = new File(destPath);

                            // type 2 is a directory
                            if (fileEntry.type == 2) {
                                // Directory entries are created at the target and passed to a
                                // media refresh, with no bytes counted for them.
                                FileUtil.createDirectory(copyMachine.context, target);
                                FileUtil.refreshMediaScan(copyMachine.context, target);
                            } else {
                                try {
                                    // A cancel that arrives after the check at the top of the loop
                                    // deletes the target instead of copying into it.
                                    if (!isCancelled()) {
                                        // A new listener per file reports bytes of this file only.
                                        // copiedBytes is bumped after copyFileSaf returns, so the
                                        // listener's sum doesn't count the file twice.
                                        FileUtil.copyFileSaf(copyMachine.context, source, target, new LocalCopyProgressListener(this));
                                        copiedBytes += fileEntry.size;

                                        FileUtil.scanFile(copyMachine.context, target);
                                    } else {
                                        // if we stopped the copy process midway, delete the half-copied file
                                        FileUtil.deleteFile(copyMachine.context, target);
                                    }
                                } catch (IOException e) {
                                    // A failed file is reported and the loop goes on to the next
                                    // entry rather than stopping.
                                    copyMachine.showCopyError(copyMachine.context, activity);
                                    e.printStackTrace();
                                }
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
            copyMachine.showInsufficientStorage(activity);
            // cancel(true) leads to onCancelled, which closes the dialog without the result
            // dialog.
            cancel(true);
        }
    }
}
