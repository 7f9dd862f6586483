/*
 * Downloads the selected entries from a remote drive into a local folder on a background thread.
 * The drive is reached through copyMachine.callback with CopyMachine's source uid, IP, port and
 * partition. onPreExecute resets the clash answer and the callback's cancel flag, shows the
 * progress dialog and takes the Wi-Fi and wake locks. doInBackground sizes each source tree on the
 * remote side, checks local free space, then creates directories and downloads files, checking
 * that each target stays inside CopyMachine.destDir. One of onPostExecute and onCancelled ends the
 * run, and each releases both locks and dismisses the dialog.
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

class NextDriveDownloadTask extends AsyncTask<String, String, Void> {
    ProgressDialog progressDialog;
    /**
     * Total size reported by the remote size queries for all sources, and the denominator of every
     * percentage.
     */
    long totalBytes;
    /**
     * Bytes of files fully downloaded, raised only after each download call returns.
     */
    long copiedBytes;
    /**
     * Last percentage shown, shared with NextDriveDownloadProgressListener so its reports only
     * move the bar forward.
     */
    int progressPercent;
    final CopyMachine copyMachine;
    private StorageBrowserFragment activity;

    public NextDriveDownloadTask(CopyMachine copyMachine, StorageBrowserFragment activity) {
        this.copyMachine = copyMachine;
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        // Cleared so that a clash answer or cancel flag left from an earlier run doesn't carry
        // into this one.
        copyMachine.userAction = 0;
        copyMachine.callback.setDownloadCancelled(false);
        progressDialog = ProgressDialogs.createHorizontalProgressDialog(copyMachine.context, copyMachine.context.getString(R.string.copying), "");
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, copyMachine.context.getString(R.string.cancel), new NextDriveDownloadCancelListener(this));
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
        // Reached after every cancel(true), including a failed size query and insufficient space,
        // so the locks are freed on those paths too.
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
            // Fresh child list per source; calculateTotalSize fills it with the remote entries and
            // returns their total size.
            sourceFileEntry.children = new ArrayList<FileEntry>();
            try {
                // A size query that throws reports an error and cancels the task before any copying.
                totalBytes += FileSizeCalculator.calculateTotalSize(copyMachine.callback, CopyMachine.sourceUid, CopyMachine.sourceIp, CopyMachine.sourcePort, copyMachine.context, sourceFileEntry, sourceFileEntry.children, CopyMachine.sourcePartition);
            } catch (IOException e) {
                e.printStackTrace();
                copyMachine.showSizeError(activity, R.string.error_file_copy);
                cancel(true);
                // Returning leaves the remaining sources unsized; onCancelled then frees the locks
                // and closes the dialog.
                return;
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                copyMachine.showSizeError(activity, R.string.error_file_copy);
                cancel(true);
                return;
            } catch (UnauthorizedException e) {
                e.printStackTrace();
                copyMachine.showSizeError(activity, R.string.error_file_copy);
                cancel(true);
                return;
            }
        }

        NdLog.logDebug("CopyMachine", "totalSize: " + String.valueOf(totalBytes));

        // The remote total is checked against free space at the local destDir.
        if (FileUtil.hasEnoughSpace(totalBytes, CopyMachine.destDir)) {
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
                            FileUtil.deleteRecursive(new File(destFileEntry.path));
                        } else {
                            // Once 4 is set, further clashes are skipped without asking again.
                            if (copyMachine.userAction == 4) {
                                continue;
                            }
                            // userAction is read again after showFileError returns, so its value
                            // then decides between skipping this entry and deleting the local one
                            // before downloading.
                            copyMachine.showFileError(activity, sourceFileEntry.name);
                            if (copyMachine.userAction == 4 || copyMachine.userAction == 3) {
                                continue;
                            }
                            // on continue, delete the existing filee prior to copying
                            FileUtil.deleteRecursive(new File(destFileEntry.path));
                        }
                    }


                    // The iterator is kept on copyMachine, and it walks the children filled in by
                    // the size pass.
                    copyMachine.fileIterator = sourceFileEntry.children.listIterator();
                    while (copyMachine.fileIterator.hasNext()) {
                        FileEntry fileEntry = (FileEntry) copyMachine.fileIterator.next();
                        if (!isCancelled()) {
                            publishProgress(fileEntry.name);

                            // destDir without its trailing slash, plus the child's path after
                            // sourceDir: destDir "/d/", sourceDir "/s" and path "/s/x/a" give
                            // "/d/x/a". An empty sourceDir appends the whole path.
                            String destPath = CopyMachine.destDir.endsWith("/") ? CopyMachine.destDir.substring(0, CopyMachine.destDir.length() - 1) : CopyMachine.destDir;
                            destPath += fileEntry.path.substring(CopyMachine.sourceDir.endsWith("/") ? CopyMachine.sourceDir.length() - 1 : CopyMachine.sourceDir.length());

                            NdLog.logDebug("destPath", destPath);

                            // The trailing slash is dropped so that lastIndexOf below finds the
                            // parent's separator rather than the final character.
                            if (destPath.endsWith("/")) {
                                destPath = destPath.substring(0, destPath.length() - 1);
                            }
                            // The last segment is replaced with fileEntry.name: "/d/x/a" with name
                            // "b.txt" becomes "/d/x/b.txt".
                            String newDestPath = destPath.substring(0, destPath.lastIndexOf("/")) + File.separator + fileEntry.name;
                            NdLog.logDebug("new destPath", newDestPath);
                            File target = new File(newDestPath);

                            try {
                                // A target whose canonical path falls outside destDir becomes an
                                // IOException. It is then reported like a failed copy, and the
                                // loop continues with the next entry.
                                if (!isInsideDestDir(target)) {
                                    throw new IOException("Path outside destination folder: " + newDestPath);
                                }
                                // type 2 is a directory
                                if (fileEntry.type == 2) {
                                    FileUtil.createDirectory(copyMachine.context, target);
                                    FileUtil.refreshMediaScan(copyMachine.context, target);
                                } else {
                                    // A new listener per file reports bytes of this file only, and
                                    // copiedBytes rises only after downloadFile returns.
                                    new FileCommands().downloadFile(copyMachine.callback, CopyMachine.sourceUid, CopyMachine.sourceIp, CopyMachine.sourcePort, fileEntry.remotePath, target, new NextDriveDownloadProgressListener(this));
                                    copiedBytes += fileEntry.size;
                                    FileUtil.scanFile(copyMachine.context, target);
                                }
                            } catch (IOException e) {
                                // Errors are reported per entry; the loop keeps going with the
                                // next one.
                                copyMachine.showCopyError(copyMachine.context, activity);
                                NdLog.logDebug("CopyMachine", "IOException:" + e.getMessage());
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
            copyMachine.showInsufficientStorage(activity);
            // cancel(true) leads to onCancelled, which releases the locks and skips the result
            // dialog.
            cancel(true);
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. A
     * separator is appended to the base before the prefix test, so with destDir "/d" the target
     * "/d/a" passes and "/dx/a" fails; the base itself also passes. getCanonicalPath can throw
     * IOException, which the caller handles like a copy failure.
     */
    private static boolean isInsideDestDir(File target) throws IOException {
        String base = new File(CopyMachine.destDir).getCanonicalPath();
        String path = target.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

}
