/*
 * Progress-dialog cancel listener that cancels its FetchTextTask with interruption allowed, so
 * that onPostExecute is skipped.
 */
package com.quavofen.ndconnect;

import android.content.DialogInterface;

class FetchTextCancelListener implements DialogInterface.OnCancelListener {
    final FetchTextTask task;

    FetchTextCancelListener(FetchTextTask fetchtexttask) {
        task = fetchtexttask;
    }

    public void onCancel(DialogInterface dialoginterface) {
        task.cancel(true);
    }
}
