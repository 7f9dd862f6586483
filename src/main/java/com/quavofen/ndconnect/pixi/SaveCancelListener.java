/*
 * Handles the dialog's Cancel button by setting the player's network client download-cancel flag
 * and then cancelling the save task with interruption.
 */
package com.quavofen.ndconnect.pixi;

import android.content.DialogInterface;

class SaveCancelListener implements DialogInterface.OnClickListener {

    final SaveRecordingTask task;


    SaveCancelListener(final SaveRecordingTask task) {
        this.task = task;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        task.player.networkClient.setDownloadCancelled(true);
        task.cancel(true);
    }
}
