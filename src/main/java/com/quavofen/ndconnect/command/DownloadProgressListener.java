/*
 * Adapts the util ProgressCallback that NetworkClient.downloadFile receives to a caller's
 * DownloadProgressCallback, passing each progress value through unchanged;
 * FileCommands.downloadFile creates one per download.
 */
package com.quavofen.ndconnect.command;

import com.quavofen.ndconnect.util.ProgressCallback;

class DownloadProgressListener implements ProgressCallback {
    final FileCommands owner;
    private final DownloadProgressCallback listener;

    DownloadProgressListener(FileCommands owner, DownloadProgressCallback callback) {
        this.owner = owner;
        this.listener = callback;
    }

    @Override
    public void onProgress(long downloaded) {
        listener.onProgress(downloaded);
    }
}
