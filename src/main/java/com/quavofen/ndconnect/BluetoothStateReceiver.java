/*
 * Broadcast receiver that follows Bluetooth adapter state changes for BluetoothSwitchActivity. It
 * shows the activity's progress dialog while the adapter is turning on, and dismisses it in the
 * off, turning-off and on states. On STATE_ON it also sets the shared BluetoothUtil.available
 * flag, then opens the BLE screen when a storage is set or the device chooser otherwise.
 */
package com.quavofen.ndconnect;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quavofen.ndconnect.util.BluetoothUtil;
import com.quavofen.ndconnect.util.NdLog;

class BluetoothStateReceiver extends BroadcastReceiver {

    final BluetoothSwitchActivity activity;

    BluetoothStateReceiver(BluetoothSwitchActivity bluetoothSwitchActivity) {
        this.activity = bluetoothSwitchActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only ACTION_STATE_CHANGED is handled; any other action returns with no effect.
        if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // A missing EXTRA_STATE reads as BluetoothAdapter.ERROR, which falls to default and
            // does nothing.
            switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                case BluetoothAdapter.STATE_OFF:
                    NdLog.logDebug("BluetoothSwitchActivity", "Bluetooth off");
                    activity.progressDialog.dismiss();
                    return;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    NdLog.logDebug("BluetoothSwitchActivity", "Turning Bluetooth off...");
                    activity.progressDialog.dismiss();
                    return;
                case BluetoothAdapter.STATE_ON:
                    // The flag is set before either next screen is opened.
                    BluetoothUtil.available = true;
                    NdLog.logDebug("BluetoothSwitchActivity", "Bluetooth on");
                    activity.progressDialog.dismiss();
                    // This is the same choice BluetoothEnableListener makes when the adapter is
                    // already on: a set storage leads to the BLE screen, no storage to the
                    // chooser.
                    if (activity.storage != null) {
                        activity.openUnreachableBle(activity.storage);
                        return;
                    } else {
                        activity.openChooseDevice();
                        return;
                    }
                case BluetoothAdapter.STATE_TURNING_ON:
                    NdLog.logDebug("BluetoothSwitchActivity", "Turning Bluetooth on...");
                    activity.progressDialog.show();
                    return;
                default:
                    return;
            }
        }
    }
}
