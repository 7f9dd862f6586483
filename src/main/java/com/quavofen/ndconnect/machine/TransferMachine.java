/*
 * Base for the transfer machines, holding the source and destination of the next operation and
 * helpers that post dialog messages to the fragment's handler.
 */
package com.quavofen.ndconnect.machine;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.activity.StorageBrowserFragment;
import com.quavofen.ndconnect.provider.FileEntry;
import com.quavofen.ndconnect.util.ConfirmListener;
import com.quavofen.ndconnect.util.NetworkClient;

import java.util.List;

public class TransferMachine {
    protected Context context;
    protected NetworkClient callback;

    /**
     * Static, so every machine instance reads the same endpoints; -1 matches no case in the
     * machines' type switches until a caller sets it.
     */
    public static int sourceType = -1;
    public static int destType = -1;
    public static String sourceUid, sourceIp, sourcePort, sourceDir, sourcePartition;
    public static String destUid, destIp, destPort, destDir, destPartition;
    public static List<FileEntry> sourceFiles, destFiles;

    protected void showInsufficientStorage(StorageBrowserFragment activity) {
        // Sent at once without waiting for an answer, unlike the machines' blocking error dialogs.
        Message m = activity.storageMonitor.obtainMessage(0, 15, 0);
        Bundle dialogBundle = new Bundle();
        dialogBundle.putString("title", context.getString(R.string.warning));
        dialogBundle.putString("msg", context.getString(R.string.insufficient_storage_desc));
        m.setData(dialogBundle);
        activity.storageMonitor.sendMessage(m);
    }

    protected void showSizeError(StorageBrowserFragment activity, int titleId) {
        Message m = activity.storageMonitor.obtainMessage(0, 15, 0);
        Bundle dialogBundle = new Bundle();
        dialogBundle.putString("title", context.getString(titleId));
        dialogBundle.putString("msg", context.getString(R.string.failed_to_perform_action));
        m.setData(dialogBundle);
        // Sent at once and does not block; the caller then cancels its task.
        activity.storageMonitor.sendMessage(m);
    }

    protected ConfirmListener createTransferTask(StorageBrowserFragment activity) {
        // Used as the listener of MoveTask's completion dialog, bound to this machine and
        // fragment.
        return new RipFinishCallback(this, activity);
    }

}
