/*
 * Adapts the util ProgressCallback given to NetworkClient.uploadFile to a caller's
 * DownloadProgressCallback, forwarding each uploaded value unchanged; FileCommands.uploadFile
 * creates one per upload.
 */
package com.quavofen.ndconnect.command;

import com.quavofen.ndconnect.util.ProgressCallback;

class UploadProgressListener implements ProgressCallback {
    final FileCommands owner;
    private final DownloadProgressCallback listener;

    UploadProgressListener(FileCommands owner, DownloadProgressCallback callback) {
        this.owner = owner;
        this.listener = callback;
    }

    @Override
    public void onProgress(long uploaded) {
        listener.onProgress(uploaded);
    }
}
