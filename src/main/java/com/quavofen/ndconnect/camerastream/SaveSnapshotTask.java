/*
 * Writes a bitmap to a JPEG file on a background thread and reports the outcome to the activity's
 * messageHandler: what 0 with a relative path on success, what 1 on failure. The file goes in a
 * Snapshot folder under FileExplorerModes.DEFAULT_FOLDER, which is created if absent, and is named
 * after the current local time.
 */
package com.quavofen.ndconnect.camerastream;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Message;

import com.quavofen.ndconnect.FileExplorerModes;
import com.quavofen.ndconnect.util.FileUtil;
import com.quavofen.ndconnect.util.ImageUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

class SaveSnapshotTask extends AsyncTask<Bitmap, Void, Void> {

    final NextCamActivity activity;

    SaveSnapshotTask(NextCamActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Bitmap... bmps) {
        // Only the first bitmap passed to execute is saved, so at least one is required.
        Bitmap bmp = bmps[0];
        File snapshotDir = new File(FileExplorerModes.DEFAULT_FOLDER + "/" + "NextDrive_Connect/Snapshot");
        if (!snapshotDir.exists()) {
            snapshotDir.mkdirs();
        }
        // The yyyy-MMdd-HHmmss pattern has one-second resolution, so two snapshots taken within
        // the same second get the same file name.
        File snapshotFile = new File(snapshotDir.getPath() + "/" + new SimpleDateFormat("yyyy-MMdd-HHmmss").format(new Date()) + ".jpg");
        // A null Uri is the only failure signal here; it follows from saveBitmap returning false.
        Uri outputUri = ImageUtils.saveBitmap(snapshotFile.getPath(), bmp) ? Uri.fromFile(snapshotFile) : null;
        if (outputUri != null) {
            Message msg = new Message();
            msg.what = 0;
            // The path is relative to DEFAULT_FOLDER and goes into the snapshot_success text.
            msg.obj = "NextDrive_Connect/Snapshot/" + snapshotFile.getName();
            activity.messageHandler.sendMessage(msg);

            //Inform MediaScanner to scan newly added picture file.
            FileUtil.scanFile(activity.context, snapshotFile);
        } else {
            Message msg = new Message();
            msg.what = 1;
            activity.messageHandler.sendMessage(msg);
        }
        return null;
    }
}
