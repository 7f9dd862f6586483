/*
 * Moves the machine's source files into destDir on a background thread. It first sizes every
 * source tree and checks free space at the destination. For each top-level entry it settles a name
 * clash with the destination listing, then walks the tree, creating folders and copying each file
 * with progress before deleting the source file. Source folders are recorded as they are recreated
 * and are deleted once the walk leaves them, while a cancel or copy error clears the record so
 * they stay. Dialog answers come back through the machine's mode and historyIterator.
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
import java.util.List;

class MoveTask extends AsyncTask<String, String, Void> {
    final MoveMachine machine;
    private StorageBrowserFragment activity;

    /**
     * Shared with MoveProgressListener, which reads bytesDone and totalSize and raises lastPercent
     * while a file copies.
     */
    ProgressDialog progressDialog;
    long totalSize;
    long bytesDone;
    int lastPercent;

    public MoveTask(MoveMachine machine, StorageBrowserFragment activity) {
        super();
        this.machine = machine;
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        // Drops any clash answer from an earlier move and clears the global cancel flag that
        // MoveTaskCancelListener sets.
        machine.mode = 0;
        FileUtil.setCancelled(false);

        progressDialog = ProgressDialogs.createHorizontalProgressDialog(machine.context, machine.context.getString(R.string.moving), "");
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, machine.context.getString(R.string.cancel), new MoveTaskCancelListener(this));
        progressDialog.show();
        progressDialog.setProgress(0);

        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(String... params) {
        moveAllFiles();

        return null;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        progressDialog.setMessage(values[0]);
        // Counts finished files only; the listener raises it again as the current file copies.
        lastPercent = (int) (((double) bytesDone / (double) totalSize) * 100);
        progressDialog.setProgress(lastPercent);
        NdLog.logDebug("@@@@@@", "" + lastPercent);

        super.onProgressUpdate(values);
    }

    @Override
    protected void onCancelled() {
        progressDialog.dismiss();
        activity.reload();

        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Void result) {
        progressDialog.dismiss();
        activity.reload();
        DialogUtils.showDialog(machine.context, "", machine.context.getString(R.string.operation_complete), machine.createTransferTask(activity));
        super.onPostExecute(result);
    }

    private void moveAllFiles() {
        for (FileEntry f : machine.sourceFiles) {
            f.children = new ArrayList<>();
            // collectEntries fills children with the entry's tree and returns its size, which adds
            // up to the total used for the space check and the percentages.
            totalSize += FileUtil.collectEntries(machine.context, f, f.children);
        }
        NdLog.logDebug("MoveMachine", "totalSize: " + totalSize);

        if(FileUtil.hasEnoughSpace(totalSize, machine.destDir)) {
            List<String> migrateFolders = new ArrayList<>();
            for (FileEntry f : machine.sourceFiles) {
                FileEntry destFile = null;
                if (isCancelled())
                    break;

                // Show current file that is being moved
                publishProgress(f.name);

                // Check duplicated file in destDir
                for (FileEntry d : machine.destFiles) {
                    if (d.name.equals(f.name)) {
                        destFile = d;
                        break;
                    }
                }
                if(destFile != null) {
                    if (machine.mode == 2) {
                        // Replace the existing entry without asking
                        FileUtil.deleteRecursive(new File(destFile.path));
                    } else if (machine.mode == 4) {
                        // Keep the existing entry without asking
                        continue;
                    } else {
                        // Ask the user what to do with the existing entry
                        machine.showFileError(activity, f.name);

                        // showFileError blocks until the user answers, and a cancel while waiting
                        // yields mode 3, so the clash is kept; mode 1 or 2 falls through to
                        // replacing it.
                        if (machine.mode == 4 || machine.mode == 3) {
                            // Keep the existing entry
                            continue;
                        }

                        // Replace the existing entry
                        FileUtil.deleteRecursive(new File(destFile.path));
                    }
                }

                // Continue with file moving
                machine.historyIterator = f.children.listIterator();
                // goBack moves this cursor back one place, so a failed entry is handled again on
                // the next pass.
                while (machine.historyIterator.hasNext()) {
                    FileEntry item = machine.historyIterator.next();
                    if (isCancelled()) {
                        migrateFolders.clear();
                        break;
                    }

                    publishProgress(item.name);
                    String finalDestDir;
                    // Example: destDir /d/, sourceDir /s and item path /s/x/y.txt give /d/x/y.txt;
                    // a trailing slash on sourceDir cuts one character less so the leading slash
                    // stays. An empty sourceDir puts the item name directly under destDir.
                    if (machine.sourceDir.equals(""))
                        finalDestDir = (machine.destDir.endsWith("/") ? machine.destDir.substring(0, machine.destDir.length() - 1) : machine.destDir) + File.separator + item.name;
                    else
                        finalDestDir = (machine.destDir.endsWith("/") ? machine.destDir.substring(0, machine.destDir.length() - 1) : machine.destDir) + item.path.substring(machine.sourceDir.endsWith("/") ? machine.sourceDir.length() - 1 : machine.sourceDir.length());
                    NdLog.logDebug("destPath", finalDestDir);

                    File destPath = new File(finalDestDir);
                    File sourcePath = new File(item.path);

                    // Remove the source folders recorded after this entry's parent
                    String parent = sourcePath.getParent();
                    // When the walk leaves a subtree, every folder recorded after this item's
                    // parent has been emptied, so those folders are deleted before the item is
                    // handled.
                    machine.deleteItemsAfter(machine.context, migrateFolders, parent);

                    if (item.type == 2) {
                        NdLog.logDebug("Creating...", finalDestDir);
                        FileUtil.createDirectory(machine.context, destPath);
                        FileUtil.refreshMediaScan(machine.context, destPath);
                        // Recorded so the source folder is removed once its contents have moved.
                        migrateFolders.add(item.path);
                    } else {
                        try {
                            NdLog.logDebug("Moving...", item.path);
                            if (!isCancelled()) {
                                FileUtil.copyFileSaf(machine.context, sourcePath, destPath, new MoveProgressListener(this));
                                // Adds the whole file size after the copy, so the next percentage
                                // counts this file as done.
                                bytesDone += item.size;
                                FileUtil.scanFile(machine.context, destPath);
                            }

                            if (!isCancelled()) {
                                FileUtil.deleteFile(machine.context, sourcePath);
                                FileUtil.scanFile(machine.context, sourcePath);
                            } else {
                                // Keep the recorded source folders when cancelled
                                migrateFolders.clear();
                            }
                        } catch (IOException e) {
                            // Clearing keeps source folders that may still hold the failed file;
                            // showMoveError then blocks until the user answers.
                            migrateFolders.clear();
                            machine.showMoveError(machine.context, activity);
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Deletes the folders still recorded at the end; after a cancel or error only folders
            // recorded since the last clear remain to delete.
            machine.deleteAllItems(machine.context, migrateFolders);
        } else {
            machine.showInsufficientStorage(activity);
            // Cancelling makes onCancelled dismiss the dialog and reload, instead of showing the
            // completion dialog.
            cancel(true);
        }
    }
}
