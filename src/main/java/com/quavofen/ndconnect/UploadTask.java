/*
 * Runs one photo backup to a remote device in the background: it resolves the device's backup
 * partition, lists local camera photos newest first and the files already in the remote backup
 * directory, checks free space, then uploads each photo that is missing or differs in size.
 * Progress and the final outcome are shown in one notification with id 2, owned by the service and
 * shared with the progress listener. The task reads connection details from the service and stores
 * the resolved partition and directory back on it; when it finishes it hangs up the P2P and relay
 * links and moves the service to the next uuid.
 */
package com.quavofen.ndconnect;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import com.quavofen.ndconnect.command.FileCommands;
import com.quavofen.ndconnect.command.InfoCommands;
import com.quavofen.ndconnect.provider.FileEntry;
import com.quavofen.ndconnect.util.FileSizeCalculator;
import com.quavofen.ndconnect.util.FileUtil;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.ToastHelper;
import com.quavofen.ndconnect.util.UnauthorizedException;
import com.quavofen.ndconnect.xmlparser.StorageInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

class UploadTask extends AsyncTask {
    /**
     * Sum of bytes expected to be sent, the denominator for progress; set in uploadFiles before
     * any upload.
     */
    long totalBytes;
    /**
     * File and remote path of the item being sent, shared by uploadFile and deleteRemoteFile, so
     * they must be set before either is called.
     */
    private File currentFile;
    private String currentDestPath;
    /**
     * Set by any remote call that throws UnauthorizedException; in handleResult it outranks the
     * result code.
     */
    private boolean permissionDenied;
    /**
     * Bytes of files fully uploaded so far, added to after each successful upload.
     */
    long uploadedBytes;
    /**
     * Highest percentage shown so far; only raised, by the progress listener.
     */
    int progressPercent;
    final PBUService service;

    @Override
    protected Object doInBackground(Object... voids) {
        return runUpload();
    }

    @Override
    protected void onPostExecute(Object result) {
        // A null result only comes from runUpload after cancellation, and a cancelled task gets
        // onCancelled instead of this call.
        handleResult((Integer) result);
    }

    UploadTask(PBUService pBUService) {
        this.service = pBUService;
    }

    @Override
    protected void onPreExecute() {
        // Clears any earlier cancel flag before a new run starts.
        this.service.settingsStore.setUploadCancelled(false);
        this.service.notificationManager = (NotificationManager) this.service.getSystemService("notification");
        this.service.notificationBuilder = new NotificationCompat.Builder(this.service.context);
        this.service.notificationBuilder.setContentTitle(this.service.getString(R.string.pbu_in_progress)).setContentText(this.service.getString(R.string.tap_to_cancel)).setContentInfo("0%").setSmallIcon(R.drawable.ic_file_upload_white_24dp).setContentIntent(getCancelPendingIntent()).setProgress(100, 0, false);
        // Goes foreground with notification id 2; later progress and result updates reuse the same
        // id so they replace this notification.
        this.service.startForeground(2, this.service.notificationBuilder.build());
        this.service.running = true;
        ToastHelper.showToast(this.service.context, this.service.getString(R.string.pbu_in_progress));
        super.onPreExecute();
    }

    // Returns 0 on success, -1 if the backup partition is missing, -2 if an upload failed, -3 if storage is insufficient
    protected Integer runUpload(Void... params) {
        // Cancellation is checked between each remote step; returning null there does no harm
        // since a cancelled task never reaches onPostExecute.
        if (isCancelled()) {
            return null;
        }
        String remotePath = findRemotePath();
        if (remotePath == null) {
            return Integer.valueOf(-1);
        }
        // Stores the partition name in backupPath and the saved directory in backupTitle; listing,
        // uploading and deleting read them from the service.
        this.service.backupPath = remotePath;
        this.service.backupTitle = this.service.getBackupDir(this.service.currentUuid);
        if (isCancelled()) {
            return null;
        }
        List<FileEntry> localFiles = FileUtil.queryCameraPhotos(this.service.context, "datetaken DESC");
        // No local photos counts as success with nothing to do, and no remote listing is
        // requested.
        if (localFiles.size() == 0) {
            NdLog.logWarn("PBUService", "No need to upload...");
            return Integer.valueOf(0);
        }
        if (isCancelled()) {
            return null;
        }
        // A failed listing gives an empty list, so every local photo is treated as new.
        List<FileEntry> remoteFiles = listRemoteFiles();
        if (isCancelled()) {
            return null;
        }
        return Integer.valueOf(uploadFiles(localFiles, remoteFiles));
    }

    @Override
    protected void onCancelled() {
        // Removes the ongoing notification and stops the service, with no result notification,
        // when the task is cancelled.
        this.service.stopForeground(true);
        this.service.stopSelf();
        super.onCancelled();
    }

    protected void handleResult(Integer resultCode) {
        String title;
        String contentText;
        int icon = R.drawable.ic_close_white_24dp;
        this.service.stopForeground(true);
        this.service.running = false;
        // Permission failure is checked first, so a run that hit UnauthorizedException reports it
        // whatever the result code is.
        if (this.permissionDenied) {
            title = this.service.getString(R.string.pbu_failed);
            contentText = this.service.getString(R.string.permission_denied);
            ToastHelper.showToast(this.service.context, title);
        } else if (resultCode.intValue() == -1) {
            title = this.service.getString(R.string.pbu_failed);
            contentText = this.service.getString(R.string.disk_mismatch);
            ToastHelper.showToast(this.service.context, title);
        } else if (resultCode.intValue() == -2) {
            title = this.service.getString(R.string.pbu_interrupted);
            contentText = this.service.getString(R.string.tap_to_close);
            ToastHelper.showToast(this.service.context, title);
        } else if (resultCode.intValue() == -3) {
            title = this.service.getString(R.string.pbu_failed);
            contentText = this.service.getString(R.string.insufficient_storage);
            ToastHelper.showToast(this.service.context, title);
        } else {
            icon = R.drawable.ic_done_white_24dp;
            title = this.service.getString(R.string.pbu_completed);
            contentText = this.service.getString(R.string.tap_to_close);
            ToastHelper.showToast(this.service.context, title);
        }
        // The result replaces the progress notification: progress bar removed, tapping sends the
        // close action and dismissing sends the clear action to the service.
        this.service.notificationBuilder.setContentTitle(title).setContentText(contentText).setContentInfo(null).setSmallIcon(icon).setContentIntent(getClosePendingIntent()).setDeleteIntent(getClearPendingIntent()).setProgress(0, 0, false);
        this.service.notificationManager.notify(2, this.service.notificationBuilder.build());
        this.service.running = true;
        // Once the result is shown, both the P2P and relay links are hung up before the service
        // moves on to the next uuid.
        this.service.hangupP2P();
        this.service.hangupRelay();
        this.service.moveToNextUuid();
        super.onPostExecute(resultCode);
    }

    private String findRemotePath() {
        try {
            List<StorageInfo> storages = new InfoCommands().getStorageInfo(this.service.settingsStore, this.service.currentUuid, this.service.deviceKey, this.service.deviceId);
            // An empty or null storage list, like any caught error, ends with null, which
            // runUpload turns into -1.
            if (storages != null && storages.size() >= 1) {
                // When no partition or directory is saved for this uuid, defaults are stored: the
                // first listed storage, with /PhotoBackup/ for an admin role and /GuestPhotos/ for
                // any other role.
                if (this.service.getPartition(this.service.currentUuid) == null || this.service.getBackupDir(this.service.currentUuid) == null) {
                    NdLog.logWarn("PBUService", "Set default PBU Path to DB");
                    // The plug manager's index for the uuid is used to look up the role in
                    // DeviceManager's associated list.
                    int deviceIndex = this.service.plugManager.indexOfDevice(this.service.currentUuid);
                    if (DeviceManager.associatedList.get(deviceIndex).role.equals("admin")) {
                        this.service.savePbuSettings(this.service.currentUuid, storages.get(0).name, "/PhotoBackup/");
                    } else {
                        this.service.savePbuSettings(this.service.currentUuid, storages.get(0).name, "/GuestPhotos/");
                    }
                }
                String selectedPartition = this.service.getPartition(this.service.currentUuid);
                // Returns the saved partition if the device still lists it. No match gives null.
                for (StorageInfo storage : storages) {
                    if (storage.name.equals(selectedPartition)) {
                        return storage.name;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e2) {
            e2.printStackTrace();
        } catch (UnauthorizedException e3) {
            this.permissionDenied = true;
            e3.printStackTrace();
        }
        return null;
    }

    private List<FileEntry> listRemoteFiles() {
        List<FileEntry> remoteFiles = new ArrayList();
        try {
            List<com.quavofen.ndconnect.xmlparser.FileEntry> dirFiles = new FileCommands().listFiles(this.service.settingsStore, this.service.currentUuid, this.service.deviceKey, this.service.deviceId, this.service.backupTitle, this.service.backupPath);
            NdLog.logInfo("PBUService", "Number of files in dest dir = " + dirFiles.size());
            for (com.quavofen.ndconnect.xmlparser.FileEntry dirEntry : dirFiles) {
                FileEntry entry = new FileEntry();
                // Directories are skipped; only files are compared with the local photos.
                if (!dirEntry.isDirectory) {
                    entry.mediaType = 3;
                    entry.size = Long.parseLong(dirEntry.size);
                    // backupTitle is joined to the name with no separator added; the default
                    // directories end in a slash.
                    entry.data = new StringBuilder(String.valueOf(this.service.backupTitle)).append(dirEntry.name).toString();
                    entry.name = dirEntry.name;
                    entry.path = dirEntry.url;
                    remoteFiles.add(entry);
                    NdLog.logDebug("PBUService", "File name=" + entry.name + " size=" + entry.size + " data=" + entry.data);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e2) {
            e2.printStackTrace();
        } catch (UnauthorizedException e3) {
            this.permissionDenied = true;
            e3.printStackTrace();
        }
        return remoteFiles;
    }

    /**
     * Adds the size of each local photo whose name has no remote match, or whose first same-name
     * remote file differs in size; e.g. a.jpg 3 MB against a remote 3 MB adds 0, b.jpg 2 MB
     * against a remote 1 MB adds 2 MB. Sizes come from the media entries, not the files on disk.
     */
    private long countBytesToUpload(List<FileEntry> localFiles, List<FileEntry> remoteFiles) {
        long bytesToUpload = 0;
        for (FileEntry localFile : localFiles) {
            // On cancel the partial sum is returned, and uploadFiles' own loop stops at its first
            // cancellation check.
            if (isCancelled()) {
                break;
            }
            boolean shouldAdd = true;
            // Only the first remote file with the same name is compared
            for (FileEntry remoteFile : remoteFiles) {
                if (remoteFile.name.equals(localFile.name)) {
                    if (remoteFile.size == localFile.size) {
                        shouldAdd = false;
                    }
                    break;
                }
            }
            if (shouldAdd) {
                bytesToUpload += localFile.size;
            }
        }
        return bytesToUpload;
    }

    private int uploadFiles(List<FileEntry> localFiles, List<FileEntry> remoteFiles) {
        this.totalBytes = countBytesToUpload(localFiles, remoteFiles);
        // A failed space check returns -3 before any file is sent.
        if (FileSizeCalculator.hasEnoughSpace(this.service.settingsStore, this.service.currentUuid, this.service.deviceKey, this.service.deviceId, this.totalBytes, this.service.backupPath)) {
            for (FileEntry localFile : localFiles) {
                if (isCancelled()) {
                    break;
                }
                this.currentFile = new File(localFile.data);
                String parentDirTitle = this.service.backupTitle;
                // Adds a separator only when the directory lacks a trailing slash; e.g.
                // "/PhotoBackup" and "a.jpg" give "/PhotoBackup/a.jpg".
                if (!parentDirTitle.endsWith("/")) {
                    parentDirTitle = new StringBuilder(String.valueOf(parentDirTitle)).append(File.separator).toString();
                }
                this.currentDestPath = new StringBuilder(String.valueOf(parentDirTitle)).append(localFile.name).toString();
                NdLog.logDebug("fileDestPath", this.currentDestPath);
                boolean upload = true;
                for (FileEntry remoteFile : remoteFiles) {
                    if (remoteFile.name.equals(localFile.name)) {
                        // Here the remote size is compared with the file's length on disk, not the
                        // media entry size used by countBytesToUpload.
                        if (remoteFile.size == new File(localFile.data).length()) {
                            NdLog.logWarn("PBUService", new StringBuilder(String.valueOf(remoteFile.name)).append(" already exists! Skip...").toString());
                            upload = false;
                        } else {
                            NdLog.logWarn("PBUService", new StringBuilder(String.valueOf(remoteFile.name)).append(" already exists but in different size! Overwrite...").toString());
                            // A same-name file with a different size is removed before the new
                            // upload, using currentDestPath set above.
                            deleteRemoteFile();
                        }
                        break;
                    }
                }
                if (upload) {
                    // Reports the file name to AsyncTask's progress update on the UI thread.
                    publishProgress(new String[]{localFile.name});
                    // Retry once after removing the partial remote file
                    if (!uploadFile()) {
                        deleteRemoteFile();
                        if (!uploadFile()) {
                            // A second failure stops the whole run with -2; files later in the
                            // list are not tried.
                            return -2;
                        }
                    }
                }
            }
            // Also reached when the loop breaks on cancel, but a cancelled task delivers no result
            // to onPostExecute.
            return 0;
        }
        return -3;
    }

    private void deleteRemoteFile() {
        try {
            // Errors are logged and ignored, so the caller goes on as if the delete worked.
            new FileCommands().deleteFile(this.service.settingsStore, this.service.currentUuid, this.service.deviceKey, this.service.deviceId, this.currentDestPath, this.service.backupPath);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e2) {
            e2.printStackTrace();
        } catch (UnauthorizedException e3) {
            this.permissionDenied = true;
            e3.printStackTrace();
        }
    }

    private boolean uploadFile() {
        try {
            // Each attempt gets a fresh progress listener that reads and updates this task's
            // counters.
            if (new FileCommands().uploadFile(this.service.settingsStore, this.service.currentUuid, this.service.deviceKey, this.service.deviceId, this.currentFile, this.currentDestPath, this.service.backupPath, new UploadProgressListener(this))) {
                // Counted only on success, so a retried file's progress starts again from the
                // total before it.
                this.uploadedBytes += this.currentFile.length();
                return true;
            }
        } catch (IOException e) {
            // An IO error seen after cancellation removes whatever part of the file reached the
            // device.
            if (isCancelled()) {
                deleteRemoteFile();
            }
            e.printStackTrace();
        } catch (XmlPullParserException e2) {
            e2.printStackTrace();
        }
        return false;
    }

    private PendingIntent getCancelPendingIntent() {
        Intent intent = new Intent(this.service.context, PBUService.class);
        intent.setAction("com.quavofen.ndconnect.CANCEL_PBU");
        // The flag value is PendingIntent.FLAG_CANCEL_CURRENT; the three intents share request
        // code 0 but differ by action, so each keeps its own PendingIntent.
        return PendingIntent.getService(this.service.context, 0, intent, 268435456);
    }

    private PendingIntent getClosePendingIntent() {
        Intent intent = new Intent(this.service.context, PBUService.class);
        intent.setAction("com.quavofen.ndconnect.CLOSE_PBU");
        return PendingIntent.getService(this.service.context, 0, intent, 268435456);
    }

    protected PendingIntent getClearPendingIntent() {
        Intent intent = new Intent(this.service.context, PBUService.class);
        intent.setAction("com.quavofen.ndconnect.CLEAR_PBU");
        return PendingIntent.getService(this.service.context, 0, intent, 268435456);
    }
}
