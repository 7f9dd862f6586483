/*
 * Receiver for the progress values that FileCommands reports during downloads and uploads.
 */
package com.quavofen.ndconnect.command;

public interface DownloadProgressCallback {
    void onProgress(long progress);
}
