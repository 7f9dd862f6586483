/*
 * Converts the byte count reported during a download into a whole percentage on the shared
 * ZipUploadTask, and updates its dialog only when that percentage rises.
 */
package com.quavofen.ndconnect.machine;

import com.quavofen.ndconnect.command.DownloadProgressCallback;
import com.quavofen.ndconnect.util.NdLog;

class UploadProgressListener implements DownloadProgressCallback {
    final ZipUploadTask w;

    UploadProgressListener(ZipUploadTask w) {
        this.w = w;
    }

    @Override
    public void onProgress(long totalBytesRead) {
        // percentage of the current transfer
        double p = ((double) totalBytesRead + w.baseBytes) / w.totalBytes * 100;
        int c = (int) p;
        if (c > w.lastPercent) {
            w.lastPercent = c;
            w.progressDialog.setProgress(w.lastPercent);
            NdLog.logDebug("!!!!!!", "" + w.lastPercent);
        }
    }
}
