/*
 * Cancels the owning BookmarkTask with cancel(true), which may interrupt its background work, when
 * the task's progress dialog is cancelled.
 */
package com.quavofen.ndconnect.pixi;

import android.content.DialogInterface;

class BookmarkCancelListener implements DialogInterface.OnCancelListener {
    final BookmarkTask task;

    BookmarkCancelListener(BookmarkTask value) {
        task = value;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        task.cancel(true);
    }
}
