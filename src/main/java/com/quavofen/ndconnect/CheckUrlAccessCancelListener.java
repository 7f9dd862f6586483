/*
 * Cancel listener for the progress dialog that calls cancel(true) on its CheckUrlAccessTask, so
 * interruption of the running background work is also requested.
 */
package com.quavofen.ndconnect;

import android.content.DialogInterface;

class CheckUrlAccessCancelListener implements DialogInterface.OnCancelListener {
    final CheckUrlAccessTask task;

    CheckUrlAccessCancelListener(CheckUrlAccessTask checkurlaccesstask) {
        task = checkurlaccesstask;
    }

    public void onCancel(DialogInterface dialoginterface) {
        task.cancel(true);
    }
}
