/*
 * On click, fills TransferMachine's static source fields with the selected plug's uuid, address
 * and port, and clears the directory and partition. Only after those fields are set does it open
 * the path picker.
 */
package com.quavofen.ndconnect;

import android.view.View;

import com.quavofen.ndconnect.machine.TransferMachine;

class CbuConfirmClickListener implements View.OnClickListener {
    final SettingsCBUActivity activity;

    CbuConfirmClickListener(SettingsCBUActivity settingscbuactivity) {
        activity = settingscbuactivity;
    }

    public void onClick(View view) {
        TransferMachine.sourceType = -1;
        // activity.plugIndex must be a valid index into DeviceManager.associatedList, or get
        // throws IndexOutOfBoundsException before the path picker opens.
        TransferMachine.sourceUid = DeviceManager.associatedList
                .get(activity.plugIndex).device.uuid;
        TransferMachine.sourceIp = activity.ipAddress;
        TransferMachine.sourcePort = activity.portNumber;
        TransferMachine.sourceDir = null;
        TransferMachine.sourcePartition = null;
        activity.openPathPicker();
    }
}
