/*
 * Receiver for the progress values that SystemCommands.updateFirmware reports while uploading a
 * firmware file.
 */
package com.quavofen.ndconnect.command;

public interface FirmwareProgressCallback {
    void onProgress(long progress);
}
