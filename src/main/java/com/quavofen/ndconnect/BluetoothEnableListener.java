/*
 * Click handler that makes sure Bluetooth is on before BluetoothSwitchActivity moves on. It
 * fetches the adapter again into the activity's shared field on each click. With no adapter, or
 * one already enabled, it opens the BLE screen for a set storage and the device chooser otherwise.
 * In every other case it asks for the adapter to be enabled.
 */
package com.quavofen.ndconnect;

import android.view.View;

import com.quavofen.ndconnect.util.BluetoothUtil;
import com.quavofen.ndconnect.util.DialogUtils;

class BluetoothEnableListener implements View.OnClickListener {

    final BluetoothSwitchActivity activity;

    BluetoothEnableListener(BluetoothSwitchActivity bluetoothSwitchActivity) {
        this.activity = bluetoothSwitchActivity;
    }

    @Override
    public void onClick(View v) {
        activity.bluetoothAdapter = BluetoothUtil.getBluetoothAdapter(activity.context);
        // A null adapter takes the same route as an enabled one, so a device with no Bluetooth is
        // not stopped here.
        if (activity.bluetoothAdapter == null || activity.bluetoothAdapter.isEnabled()) {
            if (activity.storage != null) {
                activity.openUnreachableBle(activity.storage);
                return;
            } else {
                activity.openChooseDevice();
                return;
            }
        } else if (!BluetoothUtil.setAdapterEnabled(activity.bluetoothAdapter, true)) {
            // Only a refused enable request reaches this dialog. An accepted one shows nothing
            // here, and BluetoothStateReceiver opens the next screen when the adapter reports
            // STATE_ON.
            DialogUtils.showDialog(activity.context, "", activity.getString(R.string.enable_bluetooth_error), null);
        }
    }
}
