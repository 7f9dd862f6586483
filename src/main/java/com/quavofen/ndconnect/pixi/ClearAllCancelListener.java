/*
 * Relays a cancel of the clear-all progress dialog to the wrapped task, calling cancel(true) so
 * its background work may be interrupted.
 */
package com.quavofen.ndconnect.pixi;

import android.content.DialogInterface;

class ClearAllCancelListener implements DialogInterface.OnCancelListener {

    final ClearAllRecordingsTask task;


    ClearAllCancelListener(final ClearAllRecordingsTask task) {
        this.task = task;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        task.cancel(true);
    }
}
