/*
 * Click handler that routes on whether BluetoothSwitchActivity has a storage set: with one it
 * opens the unreachable Wi-Fi screen, without one it opens direct connect.
 */
package com.quavofen.ndconnect;

import android.view.View;

class BluetoothToggleListener implements View.OnClickListener {

    final BluetoothSwitchActivity activity;

    BluetoothToggleListener(BluetoothSwitchActivity bluetoothSwitchActivity) {
        this.activity = bluetoothSwitchActivity;
    }

    @Override
    public void onClick(View v) {
        if (activity.storage != null) {
            activity.openUnreachableWifi();
            return;
        } else {
            activity.openDirectConnect();
            return;
        }
    }
}
