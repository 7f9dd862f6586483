package com.quavofen.ndconnect.machine;

import com.quavofen.ndconnect.command.DownloadProgressCallback;
import com.quavofen.ndconnect.util.NdLog;

class ZipUploadProgressListener implements DownloadProgressCallback {
    final ZipUploadTask w;

    ZipUploadProgressListener(ZipUploadTask w) {
        this.w = w;
    }

    @Override
    public void onProgress(long totalBytesRead) {
        // percentage of the current transfer
        double p = ((double) totalBytesRead + w.baseBytes) / w.totalBytes * 100;
        // e.g. 1536 of 2048 bytes with baseBytes 0 gives 75; lastPercent only rises, so each value
        // is set once.
        int c = (int) p;
        if (c > w.lastPercent) {
            w.lastPercent = c;
            w.progressDialog.setProgress(w.lastPercent);
            NdLog.logDebug("!!!!!!", "" + w.lastPercent);
        }
    }
}
