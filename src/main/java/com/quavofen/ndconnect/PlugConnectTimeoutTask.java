/*
 * Timeout task for a plug connection: if the connecting dialog exists and is still showing when
 * the task runs, it dismisses the dialog and calls connectToDevice again; otherwise it only logs.
 */
package com.quavofen.ndconnect;

import com.quavofen.ndconnect.util.NdLog;

class PlugConnectTimeoutTask implements Runnable {
    final LauncherActivity activity;

    PlugConnectTimeoutTask(final LauncherActivity activity) {
        super(
        );

        this.activity = activity;
    }

    @Override
    public void run() {
        NdLog.logWarn("LauncherActivity", "Connecting Plug timeout...");
        if (activity.connectingDialog != null && activity.connectingDialog.isShowing()) {
            activity.dismissConnectingDialog();
            activity.connectToDevice();
        }
    }
}
