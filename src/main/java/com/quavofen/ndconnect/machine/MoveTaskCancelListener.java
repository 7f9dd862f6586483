/*
 * Cancel button for MoveTask's dialog: sets FileUtil's global cancel flag, then cancels the task
 * with interruption so a blocked wait ends too.
 */
package com.quavofen.ndconnect.machine;

import android.content.DialogInterface;

import com.quavofen.ndconnect.util.FileUtil;

class MoveTaskCancelListener implements DialogInterface.OnClickListener {
    final MoveTask task;

    MoveTaskCancelListener(MoveTask task) {
        this.task = task;
    }

    @Override
    public void onClick (DialogInterface dialog, int which) {
        FileUtil.setCancelled(true);
        task.cancel(true);
    }
}
