/*
 * Runs one contact backup for the CBUService's current device as an AsyncTask. onPreExecute puts
 * the service in the foreground with a cancellable notification. doInBackground resolves the saved
 * partition, writes every contact's vCard into one cache file, checks free space, deletes the
 * earlier copy on the device and uploads the new one. onPostExecute turns the result code into a
 * final notification, hangs up both calls and advances the service. All shared state lives on the
 * service: network client, current uuid, selected path, and the proxy host and port that the call
 * state callbacks set before asking for a backup.
 */
package com.quavofen.ndconnect;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import com.quavofen.ndconnect.command.FileCommands;
import com.quavofen.ndconnect.command.InfoCommands;
import com.quavofen.ndconnect.util.FileSizeCalculator;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.ToastHelper;
import com.quavofen.ndconnect.util.UnauthorizedException;
import com.quavofen.ndconnect.xmlparser.StorageInfo;

/**
 * Contact backup. It exports all contacts to one vCard file, checks free space on the device, then
 * uploads it under a foreground notification. Results: 0 done, -1 no storage path, -2 export or
 * upload failed, -3 not enough space, null when cancelled.
 */
class CbuBackupTask extends AsyncTask<Void, Void, Integer> {

    /**
     * Local export in the external cache dir. It is null after a failed export or when there are
     * no contacts, and doInBackground maps that to -2.
     */
    private File vcfFile;
    /**
     * Destination path on the device: the saved directory plus Contacts.vcf.
     */
    private String vcfPath;
    final CBUService service;

    CbuBackupTask(CBUService cBUService) {
        this.service = cBUService;
    }

    @Override
    protected void onPreExecute() {
        // Reset at the start of each run, because the flag lives on the shared networkClient.
        this.service.networkClient.setUploadCancelled(false);
        // The manager and builder are kept on the service so that onPostExecute can rewrite this
        // same notification, id 1, when the run ends.
        this.service.notificationManager = (NotificationManager) this.service.getSystemService("notification");
        this.service.notificationBuilder = new NotificationCompat.Builder(this.service.context);
        // The progress bar is indeterminate. Tapping the notification sends CANCEL_CBU to the
        // service, which is how a user asks for cancellation.
        this.service.notificationBuilder.setContentTitle(this.service.getString(R.string.cbu_in_progress)).setContentText(this.service.getString(R.string.tap_to_cancel)).setSmallIcon(R.drawable.ic_file_upload_white_24dp).setContentIntent(createCancelIntent()).setProgress(0, 0, true);
        // Id 1 is reused by onPostExecute's notify, which puts up the final notification after
        // stopForeground removes this one.
        this.service.startForeground(1, this.service.notificationBuilder.build());
        this.service.running = true;
        ToastHelper.showToast(this.service.context, this.service.getString(R.string.cbu_in_progress));
        super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // Cancellation is polled before and after each long step. A cancel returns null at the
        // next poll, and AsyncTask then calls onCancelled instead of onPostExecute.
        if (isCancelled()) {
            return null;
        }
        String fetchCbuPath = fetchCbuPath();
        if (fetchCbuPath != null) {
            this.service.selectedPath = fetchCbuPath;
            // cbuBasePath is the saved directory, not the partition. fetchCbuPath has already
            // saved /ContactBackup/ if nothing was configured.
            this.service.cbuBasePath = this.service.getDir(this.service.currentUuid);
            if (isCancelled()) {
                return null;
            }
            exportContactsToVcf();
            if (isCancelled()) {
                return null;
            }
            // Null here covers both an export exception and an empty contact list.
            if (this.vcfFile == null) {
                return -2;
            }
            // Joins directory and file name with exactly one separator. For example,
            // '/ContactBackup/' gives '/ContactBackup/Contacts.vcf' and '/Backup' gives
            // '/Backup/Contacts.vcf'.
            StringBuilder stringBuilder = new StringBuilder();
            String str = this.service.cbuBasePath;
            if (!this.service.cbuBasePath.endsWith("/")) {
                str = this.service.cbuBasePath + File.separator;
            }
            vcfPath = stringBuilder.append(str).append("Contacts.vcf").toString();
            NdLog.logDebug("vCardFileDestPath", vcfPath);
            // Space on the selected partition is checked against the local vCard size before
            // anything on the device is touched. Too little space returns -3 and leaves the old
            // remote file in place.
            if (FileSizeCalculator.hasEnoughSpace(this.service.networkClient, this.service.currentUuid, this.service.proxyHost, this.service.proxyPort, vcfFile.length(), this.service.selectedPath)) {
                // This deletes any previous Contacts.vcf at vcfPath. Its failures are only logged,
                // so the upload still runs.
                uploadContacts();
                if (isCancelled()) {
                    return null;
                }
                // syncContacts performs the upload itself; any failure there comes back as false
                // and maps to -2.
                if (syncContacts()) {
                    return 0;
                }
                return -2;
            }
            return -3;
        }
        return -1;
    }

    @Override
    protected void onCancelled() {
        // Reached instead of onPostExecute after a cancel. No result notification is shown: the
        // foreground notification is removed and the service stops itself.
        this.service.stopForeground(true);
        this.service.stopSelf();
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Integer result) {
        String string;
        String string2;
        // The close icon is the default. The -2 branch keeps it, and only the success branch
        // switches to the done icon.
        int i = R.drawable.ic_close_white_24dp;
        this.service.stopForeground(true);
        this.service.running = false;
        // result is unboxed here. Null only comes from a cancelled run, which AsyncTask routes to
        // onCancelled instead.
        if (result == -1) {
            string = this.service.getString(R.string.cbu_failed);
            string2 = this.service.getString(R.string.disk_mismatch);
            i = R.drawable.ic_close_white_24dp;
            ToastHelper.showToast(this.service.context, string);
        } else if (result == -2) {
            string = this.service.getString(R.string.cbu_interrupted);
            string2 = this.service.getString(R.string.tap_to_close);
            ToastHelper.showToast(this.service.context, string);
        } else if (result == -3) {
            string = this.service.getString(R.string.cbu_failed);
            string2 = this.service.getString(R.string.insufficient_storage);
            i = R.drawable.ic_close_white_24dp;
            ToastHelper.showToast(this.service.context, string);
        } else {
            string = this.service.getString(R.string.cbu_completed);
            string2 = this.service.getString(R.string.tap_to_close);
            i = R.drawable.ic_done_white_24dp;
            ToastHelper.showToast(this.service.context, string);
        }
        // The same builder is rebuilt into its final state: no progress bar, a tap sends CLOSE_CBU
        // and swiping it away sends CLEAR_CBU to the service.
        this.service.notificationBuilder.setContentTitle(string).setContentText(string2).setContentInfo(null).setSmallIcon(i).setContentIntent(createCloseIntent()).setDeleteIntent(createClearIntent()).setProgress(0, 0, false);
        this.service.notificationManager.notify(1, this.service.notificationBuilder.build());
        this.service.running = true;
        // Both calls are hung up whichever one carried the backup, and only then does the service
        // advance.
        this.service.hangupP2p();
        this.service.hangupRelay();
        this.service.advance();
        super.onPostExecute(result);
    }

    private String fetchCbuPath() {
        try {
            // Asks the device for its storage list over the current proxy. Any caught failure is
            // logged and yields null, which doInBackground turns into -1.
            List<StorageInfo> infos = new InfoCommands().getStorageInfo(this.service.networkClient, this.service.currentUuid, this.service.proxyHost, this.service.proxyPort);
            if (infos != null && infos.size() >= 1) {
                // Covers a first run for this uuid or a config with only one of partition and
                // directory: the first listed partition is saved with /ContactBackup/ as the
                // default.
                if (this.service.getPartition(this.service.currentUuid) == null || this.service.getDir(this.service.currentUuid) == null) {
                    NdLog.logWarn("CBUService", "Set default CBU Path to DB");
                    this.service.saveConfig(this.service.currentUuid, ((StorageInfo) infos.get(0)).name, "/ContactBackup/");
                }
                String cbuPath = this.service.getPartition(this.service.currentUuid);
                // Matched by partition name, which is returned. Null if the saved partition is no longer
                // listed.
                for (StorageInfo info : infos) {
                    if (info.name.equals(cbuPath)) {
                        return info.name;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e2) {
            e2.printStackTrace();
        } catch (UnauthorizedException e3) {
            e3.printStackTrace();
        }
        return null;
    }

    private void exportContactsToVcf() {
        Cursor query = this.service.context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[]{"_id", "lookup"}, null, null, null);
        // moveToFirst is false when there are no contacts, and vcfFile then stays unset.
        if (query != null && query.moveToFirst()) {
            try {
                // The file name is the same on every run, and opening with append false truncates
                // the previous export.
                this.vcfFile = new File(this.service.context.getExternalCacheDir(), "Contacts.vcf");
                FileOutputStream fileOutputStream = new FileOutputStream(this.vcfFile, false);
                do {
                    String string = query.getString(query.getColumnIndex("lookup"));
                    Uri withAppendedPath = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, string);
                    // Each contact's vCard is opened through its lookup key and appended in cursor
                    // order, so the file is all the vCards joined together.
                    AssetFileDescriptor openAssetFileDescriptor = this.service.context.getContentResolver().openAssetFileDescriptor(withAppendedPath, "r");
                    FileInputStream createInputStream = openAssetFileDescriptor.createInputStream();
                    // Copied in chunks until the end of this contact's vCard.
                    byte[] bArr = new byte[8192];
                    int n;
                    while ((n = createInputStream.read(bArr)) != -1) {
                        fileOutputStream.write(bArr, 0, n);
                    }
                    createInputStream.close();
                } while (query.moveToNext());
                fileOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
                this.vcfFile = null;
            }
        }
        if (query != null) {
            query.close();
        }
    }

    private void uploadContacts() {
        try {
            new FileCommands().deleteFile(this.service.networkClient, this.service.currentUuid, this.service.proxyHost, this.service.proxyPort, this.vcfPath, this.service.selectedPath);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e2) {
            e2.printStackTrace();
        } catch (UnauthorizedException e3) {
            e3.printStackTrace();
        }
    }

    private boolean syncContacts() {
        try {
            // Upload progress is sent to CbuProgressForwarder. A false return, an IOException and
            // an XmlPullParserException all end in false.
            if (new FileCommands().uploadFile(this.service.networkClient, this.service.currentUuid, this.service.proxyHost, this.service.proxyPort, this.vcfFile, this.vcfPath, this.service.selectedPath, new CbuProgressForwarder(this))) {
                return true;
            }
        } catch (IOException e) {
            // An IOException after a cancel also deletes the partly uploaded remote file. Without
            // a cancel, the failure is only logged.
            if (isCancelled()) {
                try {
                    new FileCommands().deleteFile(this.service.networkClient, this.service.currentUuid, this.service.proxyHost, this.service.proxyPort, this.vcfPath, this.service.selectedPath);
                } catch (IOException e2) {
                    e2.printStackTrace();
                } catch (XmlPullParserException e3) {
                    e3.printStackTrace();
                } catch (UnauthorizedException e4) {
                    e4.printStackTrace();
                }
            }
            e.printStackTrace();
        } catch (XmlPullParserException e5) {
            e5.printStackTrace();
        }
        return false;
    }

    /**
     * All three intents share request code 0 but carry different actions, so the system keeps them
     * as separate PendingIntents.
     */
    private PendingIntent createCancelIntent() {
        Intent intent = new Intent(this.service.context, CBUService.class);
        intent.setAction("com.quavofen.ndconnect.CANCEL_CBU");
        return PendingIntent.getService(this.service.context, 0, intent, 268435456);
    }

    private PendingIntent createCloseIntent() {
        Intent intent = new Intent(this.service.context, CBUService.class);
        intent.setAction("com.quavofen.ndconnect.CLOSE_CBU");
        return PendingIntent.getService(this.service.context, 0, intent, 268435456);
    }

    protected PendingIntent createClearIntent() {
        Intent intent = new Intent(this.service.context, CBUService.class);
        intent.setAction("com.quavofen.ndconnect.CLEAR_CBU");
        return PendingIntent.getService(this.service.context, 0, intent, 268435456);
    }
}
