/*
 * Downloads one recording into the player's recording directory behind a horizontal progress
 * dialog with a Cancel button. When it is done, it shares the downloaded file, or posts message 1
 * to the player's handler when no file was produced. onPreExecute clears the shared cancel flag
 * and shows the dialog. doInBackground sets totalBytes for CopyProgressListener, which advances
 * lastPercent and the bar. onPostExecute dismisses the dialog before acting on the result.
 */
package com.quavofen.ndconnect.pixi;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Message;

import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.command.FileCommands;
import com.quavofen.ndconnect.provider.VideoRecordingClass;
import com.quavofen.ndconnect.util.ProgressDialogs;

import java.io.File;
import java.io.IOException;

class CopyRecordingTask extends AsyncTask<Object, String, File> {

    final EventDetailFragment player;
    ProgressDialog progressDialog;
    /**
     * Recording size in bytes, used by the progress listener as the divisor for the percent.
     */
    long totalBytes;
    /**
     * Highest percent shown so far; starting at 0 means the bar only ever moves forward.
     */
    int lastPercent;

    CopyRecordingTask(final EventDetailFragment player) {
        super();
        this.player = player;
    }

    @Override
    protected void onPreExecute() {
        // Clears the shared cancel flag, which an earlier Cancel press may have left set.
        player.networkClient.setDownloadCancelled(false);
        progressDialog = ProgressDialogs.createHorizontalProgressDialog(
                player.context, player.getString(R.string.loading), "");
        progressDialog.setButton(Dialog.BUTTON_NEGATIVE, player.getString(R.string.cancel),
                new CopyCancelListener(this));
        progressDialog.show();
        progressDialog.setProgress(0);
        super.onPreExecute();
    }

    @Override
    protected File doInBackground(final Object... params) {
        File destFile = null;
        try {
            // params[0] must be a VideoRecordingClass, whose size becomes the percent base.
            totalBytes = ((VideoRecordingClass) params[0]).size;
            String fileName = player.buildRecordingFileName();
            File destDir = player.getRecordingFile();
            // With no destination directory, nothing is downloaded and null is returned, which
            // onPostExecute treats as a failure.
            if (destDir != null) {
                // Shows the built file name as the dialog message through onProgressUpdate.
                publishProgress(fileName);
                FileCommands fileCommands = new FileCommands();
                destFile = fileCommands.downloadFile(player.networkClient,
                        player.deviceId, player.host, player.port,
                        ((VideoRecordingClass) params[0]).url, destDir,
                        new CopyProgressListener(this));
            }
        } catch (final IOException e) {
            // An IOException leaves destFile null, so the failure branch runs.
            e.printStackTrace();
        }
        return destFile;
    }

    @Override
    protected void onProgressUpdate(final String... progress) {
        progressDialog.setMessage(progress[0]);
        super.onProgressUpdate(progress);
    }

    @Override
    protected void onPostExecute(final File result) {
        progressDialog.dismiss();
        if (result != null) {
            player.shareFile(result);
        } else {
            // Message code 1 is the same failure code SaveRecordingTask sends when it has no file.
            final Message msg = Message.obtain(player.messageHandler, 1);
            player.messageHandler.sendMessage(msg);
        }
        super.onPostExecute(result);
    }
}
