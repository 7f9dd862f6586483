/*
 * Cancels the SyncRemoteEventsTask, interrupting it if running, when its progress dialog is
 * cancelled.
 */
package com.quavofen.ndconnect.pixi;

import android.content.DialogInterface;

class SyncEventsCancelListener implements DialogInterface.OnCancelListener {
    final SyncRemoteEventsTask task;

    SyncEventsCancelListener(SyncRemoteEventsTask task) {
        this.task = task;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        task.cancel(true);
    }
}
