/*
 * Fills TransferMachine's static source fields with the selected associated device's uuid and the
 * activity's IP and port, then opens the path picker. Directory and partition are set to null, so
 * values from an earlier selection do not carry over. The fields are written before openPathPicker
 * is called.
 */
package com.quavofen.ndconnect;

import android.view.View;

import com.quavofen.ndconnect.machine.TransferMachine;

class PbuBackupClickListener implements View.OnClickListener {
    final SettingsPBUActivity activity;

    PbuBackupClickListener(SettingsPBUActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        TransferMachine.sourceType = -1;
        TransferMachine.sourceUid = DeviceManager.associatedList.get(this.activity.deviceIndex).device.uuid;
        TransferMachine.sourceIp = this.activity.ip;
        TransferMachine.sourcePort = this.activity.port;
        TransferMachine.sourceDir = null;
        TransferMachine.sourcePartition = null;
        this.activity.openPathPicker();
    }
}
