/*
 * Click listener that toggles the alarm subscription for the device at the launcher's
 * currentIndex, but only when ConnectivityUtil reports a connection; when offline, it shows a
 * no-network toast and changes nothing.
 */
package com.quavofen.ndconnect;

import android.view.View;

import com.quavofen.ndconnect.util.ConnectivityUtil;
import com.quavofen.ndconnect.util.ToastHelper;

class NetworkCheckClickListener implements View.OnClickListener {
    final LauncherActivity activity;

    NetworkCheckClickListener(final LauncherActivity activity) {
        super(
        );

        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (!ConnectivityUtil.isConnected(activity.context)) {
            ToastHelper.showToast(activity.context, activity.getString(R.string.no_network_connection_toast));
        } 
        else {
            String deviceId = DeviceManager.associatedList.get(activity.currentIndex).device.uuid;
            activity.toggleAlarmSubscription(deviceId);
        }
    }
}
