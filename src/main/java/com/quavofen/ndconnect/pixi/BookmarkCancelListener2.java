package com.quavofen.ndconnect.pixi;

import android.content.DialogInterface;

class BookmarkCancelListener2 implements DialogInterface.OnCancelListener {

    final BookmarkTask2 task;


    BookmarkCancelListener2(final BookmarkTask2 task) {
        this.task = task;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        // After cancel, onPostExecute does not run, so no toast or refresh follows.
        task.cancel(true);
    }
}
