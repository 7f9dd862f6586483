package com.quavofen.ndconnect;

import android.os.Handler;
import android.os.Message;

import com.quavofen.ndconnect.provider.StorageClass;

/**
 * Message 1 prunes stale entries from activity.devices. Other messages are ignored.
 */
class ChooseDeviceHandler extends Handler {

    final ChooseDeviceActivity activity;

    ChooseDeviceHandler(ChooseDeviceActivity chooseDeviceActivity) {
        this.activity = chooseDeviceActivity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                // Walks backwards so a removal does not shift entries not yet checked. Removes
                // only state-one, stale devices with no BLE address, and refreshes after each
                // removal.
                for (int i = activity.devices.size() - 1; i > -1; i--) {
                    if (((StorageClass) activity.devices.get(i)).isPlug() && ((StorageClass) activity.devices.get(i)).bleAddress == null && ((StorageClass) activity.devices.get(i)).isStale()) {
                        activity.devices.remove(i);
                        activity.updateDeviceList();
                    }
                }
                return;
            default:
                return;
        }
    }
}
