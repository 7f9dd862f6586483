/*
 * Cancels its EventBookmarkTask when the progress dialog is dismissed with back. cancel(true) also
 * interrupts the background thread if the request is still running.
 */
package com.quavofen.ndconnect.pixi;

import android.content.DialogInterface;

class EventBookmarkCancelListener implements DialogInterface.OnCancelListener {

    final EventBookmarkTask task;


    EventBookmarkCancelListener(final EventBookmarkTask task) {
        this.task = task;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        // After cancel, onPostExecute does not run, so no toast or refresh follows.
        task.cancel(true);
    }
}
