/*
 * Adapts the util ProgressCallback handed to NetworkClient.uploadFile to a caller's
 * FirmwareProgressCallback, forwarding each transferred value unchanged;
 * SystemCommands.updateFirmware creates one per firmware upload.
 */
package com.quavofen.ndconnect.command;

import com.quavofen.ndconnect.util.ProgressCallback;

class FirmwareProgressListener implements ProgressCallback {
    final SystemCommands owner;
    private final FirmwareProgressCallback listener;

    FirmwareProgressListener(SystemCommands owner, FirmwareProgressCallback callback) {
        this.owner = owner;
        this.listener = callback;
    }

    @Override
    public void onProgress(long transferred) {
        listener.onProgress(transferred);
    }
}
