/*
 * Runs a per-file pipeline over entries picked from the browser's file list, on an AsyncTask
 * worker thread: download each file to the external cache, zip it locally with MinizipWrapper,
 * resolve any listed file at the target lock path, upload the zip to that path, then delete the
 * local files and the remote original. The worker reports each stage through publishProgress with
 * a String array. The array's length (1 download, 2 locking, 3 moving) picks the dialog that
 * updateProgressDialog builds on the UI thread. Progress listeners write totalBytes, baseBytes,
 * lastPercent and progressDialog directly. Wifi and wake locks are taken in onPreExecute and
 * released in onCancelled or finishTransfer.
 */
package com.quavofen.ndconnect.machine;

import android.app.ProgressDialog;
import android.content.DialogInterface;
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

class ZipUploadTask extends AsyncTask {
    final LockMachine owner;
    private StorageBrowserFragment activity;
    ProgressDialog progressDialog;
    /**
     * Denominator for the progress percentage: entry.size while downloading and the zip's length
     * while uploading.
     */
    long totalBytes;
    long baseBytes;
    /**
     * Highest percentage shown for the current transfer; it is reset to 0 before each download and
     * each upload so the new dialog counts from zero.
     */
    int lastPercent;
    private MinizipWrapper zipper = new MinizipWrapper();

    public ZipUploadTask(LockMachine self, StorageBrowserFragment activity) {
        owner = self;
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        // Starts the run with owner.state at 0. When a lock file already exists, 0 leads to the
        // branch that calls notifyFileError.
        owner.state = 0;
        // The download's progress listener may run before onProgressUpdate has shown the first
        // dialog, which then replaces this one.
        progressDialog = ProgressDialogs.createProgressDialog(owner.context,
                owner.context.getString(R.string.loading), "", false, null);

        // Held for the whole run; each acquire is matched by a release in onCancelled or
        // finishTransfer.
        owner.wifiLock.acquire();
        owner.wakeLock.acquire();

        super.onPreExecute();
    }

    @SuppressWarnings("unchecked")
    protected Void transferFiles(Object... params) {
        List<FileEntry> files = new ArrayList<>();

        List<Integer> fileIds = (List<Integer>) params[0];
        for (int fileId : fileIds) {
            files.add(activity.fileList.get(fileId));
        }

        owner.pendingEntries = files.listIterator();
        while (owner.pendingEntries.hasNext()) {
            FileEntry entry = owner.pendingEntries.next();
            // Cancellation is checked at the top of each entry and before each later stage, so a
            // cancel stops the run before the next stage begins.
            if (isCancelled()) break;

            // show the download progress dialog for this file
            publishProgress(new String[]{entry.name});

            String zipNewName;
            String lockFilePath;
            {
                String serverFullPathName;
                // A separator is added only when it is missing, so "/docs" and "/docs/" both give
                // "/docs/a.pdf" for entry a.pdf, and "/docs/a.pdf._LF" as the lock path.
                if (activity.currentDirectory.endsWith("/")) {
                    serverFullPathName = activity.currentDirectory;
                }
                else {
                    serverFullPathName = activity.currentDirectory + File.separator;
                }

                serverFullPathName += entry.name;

                lockFilePath = serverFullPathName + "._LF";
                NdLog.logDebug("lockFilePath", lockFilePath);
                zipNewName = FileUtil.getFileName(lockFilePath);
            }

            // download file to be locked
            File zipOldFile = new File(owner.context.getExternalCacheDir(), entry.name);
            totalBytes = entry.size;
            lastPercent = 0;
            FileCommands downloader = new FileCommands();
            try {
                downloader.downloadFile(
                        owner.config,
                        activity.rootFolderName,
                        activity.filterText,
                        activity.previousFilterText,
                        entry.remotePath,
                        zipOldFile,
                        new UploadProgressListener(this));
            } catch (IOException e) {
                // A failed download reports a lock error and skips this entry before anything is
                // zipped or uploaded.
                e.printStackTrace();
                owner.notifyLockError(owner.context, activity);
                continue;
            }

            if (isCancelled()) break;
            // open zip file, then add files to it
            publishProgress(new String[]{entry.name, ""});
            owner.waitForUser();
            File zipNewFile = new File(owner.context.getExternalCacheDir(), zipNewName);

            int zipError;
            // Any nonzero code from createZip, addFileToZip or closeZipFile abandons this entry.
            zipError = zipper.createZip(zipNewFile.getAbsolutePath());
            if (zipError != 0) {
                owner.notifyLockError(owner.context, activity);
                continue;
            }
            zipError = zipper.addFileToZip(zipOldFile.getAbsolutePath(), entry.name, (String) params[1]);
            if (zipError != 0) {
                owner.notifyLockError(owner.context, activity);
                continue;
            }
            zipError = zipper.closeZipFile();
            if (zipError != 0) {
                owner.notifyLockError(owner.context, activity);
                continue;
            }

            // a file with the lock file's path is already listed
            if (hasConnection(lockFilePath)) {
                // State 2 deletes the existing remote file without asking, and state 4 skips this
                // entry without uploading.
                if (owner.state == 2) {
                    try {
                        FileCommands remover = new FileCommands();
                        remover.deleteFile(
                                owner.config,
                                activity.rootFolderName,
                                activity.filterText,
                                activity.previousFilterText,
                                lockFilePath,
                                activity.startDirectory
                        );
                    } catch (IOException e) {
                        // A failed delete is only printed, and the upload below still runs.
                        e.printStackTrace();
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    } catch (UnauthorizedException e) {
                        e.printStackTrace();
                    }
                }
                else if (owner.state == 4) {
                    continue;
                }
                else {
                    // Any other state calls owner.notifyFileError and then reads owner.state
                    // again: 3 or 4 skip the entry, and any other value deletes the remote file
                    // before the upload.
                    owner.notifyFileError(activity, zipNewName);

                    if (owner.state == 4
                            || owner.state == 3) {
                        continue;
                    }
                    else {
                        try {
                            FileCommands remover = new FileCommands();
                            remover.deleteFile(
                                    owner.config,
                                    activity.rootFolderName,
                                    activity.filterText,
                                    activity.previousFilterText,
                                    lockFilePath,
                                    activity.startDirectory
                            );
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

            // upload new zipfile
            if (isCancelled()) break;
            // Three elements select the moving dialog, whose cancel button uses
            // SkipCancelListener.
            publishProgress(new String[]{zipNewName, "", ""});
            try {
                totalBytes = zipNewFile.length();
                lastPercent = 0;
                FileCommands uploader = new FileCommands();
                boolean isComplete;
                isComplete = uploader.uploadFile(
                        owner.config,
                        activity.rootFolderName,
                        activity.filterText,
                        activity.previousFilterText,
                        zipNewFile,
                        lockFilePath,
                        activity.startDirectory,
                        new ZipUploadProgressListener(this)
                );

                // Only a completed upload deletes both cache files and then the original remote
                // file at entry.path, leaving the lock file in its place. An incomplete upload
                // deletes nothing and reports a lock error.
                if (isComplete) {
                    FileUtil.deleteRecursive(zipNewFile);
                    FileUtil.deleteRecursive(zipOldFile);

                    uploader.deleteFile(
                            owner.config,
                            activity.rootFolderName,
                            activity.filterText,
                            activity.previousFilterText,
                            entry.path,
                            activity.startDirectory
                    );
                }
                else {
                    owner.notifyLockError(owner.context, activity);
                }
            } catch (IOException e) {
                // If the task was cancelled, an IOException leads to deleting whatever is stored
                // at lockFilePath on the server. Without a cancel, it is reported as a lock error.
                if (isCancelled()) {
                    try {
                        FileCommands remover = new FileCommands();
                        remover.deleteFile(
                                owner.config,
                                activity.rootFolderName,
                                activity.filterText,
                                activity.previousFilterText,
                                lockFilePath,
                                activity.startDirectory
                        );
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    } catch (XmlPullParserException e2) {
                        e2.printStackTrace();
                    } catch (UnauthorizedException e2) {
                        e2.printStackTrace();
                    }
                }
                else {
                    owner.notifyLockError(owner.context, activity);
                }
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                owner.notifyLockError(owner.context, activity);
            } catch (UnauthorizedException e) {
                e.printStackTrace();
                owner.notifyLockError(owner.context, activity);
            }
        }
        return null;
    }

    /**
     * Runs on the UI thread. The current dialog is always dismissed first, then a new one is built
     * according to the argument count. Any other length leaves progressDialog pointing to the
     * dismissed dialog.
     */
    protected void updateProgressDialog(String... args) {
        if (progressDialog != null)
            progressDialog.dismiss();
        final ZipUploadTask self = this;
        if (args.length == 1) {
            // Each download dialog opens with the config's download-cancelled flag cleared, and
            // the moving branch clears the upload flag the same way.
            owner.config.setDownloadCancelled(false);
            progressDialog = ProgressDialogs.createHorizontalProgressDialog(
                    owner.context,
                    owner.context.getString(R.string.loading),
                    args[0]
            );
            progressDialog.setButton(
                    DialogInterface.BUTTON_NEGATIVE,
                    owner.context.getString(R.string.cancel),
                    new RetryCancelListener(self)
            );
            progressDialog.show();
            progressDialog.setProgress(0);
        }
        else if (args.length == 2) {
            progressDialog = ProgressDialogs.createProgressDialog(
                    owner.context,
                    owner.context.getString(R.string.locking),
                    args[0],
                    false,
                    null
            );
            progressDialog.show();
            owner.wakeUser();
        }
        else if (args.length == 3) {
            owner.config.setUploadCancelled(false);
            progressDialog = ProgressDialogs.createHorizontalProgressDialog(
                    owner.context,
                    owner.context.getString(R.string.moving),
                    args[0]
            );
            progressDialog.setButton(
                    DialogInterface.BUTTON_NEGATIVE,
                    owner.context.getString(R.string.cancel),
                    new SkipCancelListener(self));
            progressDialog.show();
            progressDialog.setProgress(0);
        }

        super.onProgressUpdate(args);
    }

    @Override
    protected void onCancelled() {
        owner.wifiLock.release();
        owner.wakeLock.release();

        // Dismisses whichever dialog is current: the one from onPreExecute or the latest stage's
        // dialog.
        progressDialog.dismiss();

        activity.reload();
        super.onCancelled();
    }

    /**
     * Called on the UI thread with the null result. It releases both locks, dismisses the last
     * dialog, reloads the browser and shows the completion message, even when some entries failed
     * and were skipped.
     */
    protected void finishTransfer(Void params) {
        owner.wifiLock.release();
        owner.wakeLock.release();

        progressDialog.dismiss();

        activity.reload();
        DialogUtils.showMessage(owner.context,
                "",
                owner.context.getString(R.string.operation_complete),
                null);
        super.onPostExecute(params);
    }

    @Override
    protected Object doInBackground(Object... params) {
        return transferFiles(params);
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        // The cast holds because every publishProgress call passes a String[] directly as the
        // varargs array, so values is that same String[].
        updateProgressDialog((String[]) values);
    }

    /**
     * Linear scan using exact String.equals on FileEntry.path; an empty list returns false.
     */
    private boolean hasConnection(String path) {
        for (FileEntry f : activity.fileList) {
            if (f.path.equals(path)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onPostExecute(Object o) {
        // transferFiles always returns null, so the Void cast cannot fail.
        finishTransfer((Void) o);
    }
}
