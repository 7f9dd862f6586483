/*
 * Runnable that asks the owning activity's BLE service to connect to a stored address and logs the
 * connect call's returned value. It does nothing while that service is null.
 */
package com.quavofen.ndconnect;

import com.quavofen.ndconnect.util.NdLog;

class AssociateConnectRunnable implements Runnable {
    final AssociateActivity activity;
    private final String address;

    AssociateConnectRunnable(AssociateActivity associateactivity, String s) {
        activity = associateactivity;
        address = s;
    }

    public void run() {
        if (activity.bleService != null) {
            NdLog.logInfo("BLE", (new StringBuilder("Attempting to connect:"))
                    .append(activity.bleService
                            .connect(address)).toString());
        }
    }
}
