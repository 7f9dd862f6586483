/*
 * Cancels the delete-all task when its progress dialog is cancelled.
 */
package com.quavofen.ndconnect.pixi;

import android.content.DialogInterface;

class TaskCancelListener implements DialogInterface.OnCancelListener{
    final DeleteAllEventsTask task;

    TaskCancelListener(DeleteAllEventsTask asyncTask){
        task = asyncTask;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Passing true allows the running background thread to be interrupted.
        task.cancel(true);
    }
}
