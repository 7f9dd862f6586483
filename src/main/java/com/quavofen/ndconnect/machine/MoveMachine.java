/*
 * Starts a move chosen by the source and destination types held in the shared TransferMachine
 * fields, and lets the running background task pause for the user. A task posts a dialog message
 * to the fragment's storageMonitor handler and then blocks on a static monitor. The UI calls
 * resume, goBack, retry, skip, overwrite or abort, which set mode or move historyIterator before
 * notifying, so the woken task sees the new state. The delete helpers remove source folders once
 * their contents have moved, either on local storage or through FileCommands on the source host.
 */
package com.quavofen.ndconnect.machine;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;

import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.activity.StorageBrowserFragment;
import com.quavofen.ndconnect.command.FileCommands;
import com.quavofen.ndconnect.provider.FileEntry;
import com.quavofen.ndconnect.util.FileUtil;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.NetworkClient;
import com.quavofen.ndconnect.util.UnauthorizedException;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.ListIterator;

import org.xmlpull.v1.XmlPullParserException;

public class MoveMachine extends TransferMachine {
    /**
     * Every wait and notify in this class goes through this one static monitor, so a single notify
     * wakes only one waiting thread, whichever instance started it.
     */
    private static String moveWatchdogLock = "move_watch_dog";
    WifiManager.WifiLock wifiLock;
    PowerManager.WakeLock wakeLock;
    /**
     * Set by the task to the child list it is walking; goBack steps it back one place so the entry
     * just returned by next() comes out again.
     */
    ListIterator<FileEntry> historyIterator;
    private AsyncTask currentTask;

    public MoveMachine(Context c, NetworkClient callback) {
        context = c;
        this.callback = callback;

        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Move-WifiLock");
        // Not reference-counted, so one release undoes any number of acquires.
        wifiLock.setReferenceCounted(false);

        PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Move-WakeLock");
        wakeLock.setReferenceCounted(false);
    }

    /**
     * Answer read by the tasks: 0 after a task starts, then 1 retry, 2 skip, 3 overwrite or 4
     * abort, as set below; any value stays in place for later entries of the same move until
     * changed.
     */
    int mode;

    public void startMove(StorageBrowserFragment activity) {
        NdLog.logDebug("MoveMachine", "mSourceType: " + sourceType);
        NdLog.logDebug("MoveMachine", "mSourceUID: " + sourceUid);
        NdLog.logDebug("MoveMachine", "mSourceIP: " + sourceIp);
        NdLog.logDebug("MoveMachine", "mSourcePort: " + sourcePort);
        NdLog.logDebug("MoveMachine", "mSourceDir: " + sourceDir);
        NdLog.logDebug("MoveMachine", "mSourcePartition: " + sourcePartition);

        NdLog.logDebug("MoveMachine", "mDestType: " + destType);
        NdLog.logDebug("MoveMachine", "mDestUID: " + destUid);
        NdLog.logDebug("MoveMachine", "mDestIP: " + destIp);
        NdLog.logDebug("MoveMachine", "mDestPort: " + destPort);
        NdLog.logDebug("MoveMachine", "mDestDir: " + destDir);
        NdLog.logDebug("MoveMachine", "mDestPartition: " + destPartition);

        // Types left at -1, or any pair not listed, start no task and leave currentTask as it was.
        switch (sourceType) {
            case 0:
                switch (destType) {
                    case 0:
                        currentTask = new MoveTask(this, activity);
                        ((MoveTask)currentTask).execute();
                        break;
                    case 1:
                        currentTask = new LocalMoveTask(this, activity);
                        ((LocalMoveTask)currentTask).execute();
                        break;
                }

                break;

            case 1:
                switch (destType) {
                    case 0:
                        currentTask = new RemoteMoveTask(this, activity);
                        ((RemoteMoveTask)currentTask).execute();
                        break;
                    case 1:
                        currentTask = new CacheMoveTask(this, activity);
                        ((CacheMoveTask)currentTask).execute();
                        break;
                }

                break;
        }
    }

    /**
     * Blocks the calling thread until notifySignal runs, so it must be called from the task's
     * background thread and not from the handler's thread, or the dialog message could never be
     * delivered. An interrupt such as cancel(true) ends the wait and re-sets the interrupt flag
     * for callers to check.
     */
    private void waitForSignal() {
        synchronized (moveWatchdogLock) {
            try {
                moveWatchdogLock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }
    }

    private void notifySignal() {
        synchronized (moveWatchdogLock) {
            moveWatchdogLock.notify();
        }
    }

    void showMoveError(Context c, StorageBrowserFragment activity) {
        Message m = activity.storageMonitor.obtainMessage(0, 6, 0);
        Bundle dialogBundle = new Bundle();
        dialogBundle.putString("title", c.getString(R.string.error_file_move));
        dialogBundle.putString("msg", c.getString(R.string.ask_to_continue));
        m.setData(dialogBundle);
        // The dialog appears 2000 ms later while the wait starts at once, so the answer comes back
        // only through resume or another notifying method.
        activity.storageMonitor.sendMessageDelayed(m, 2000);
        waitForSignal();
    }

    public void resume() {
        notifySignal();
    }

    public void cancel() {
        // Needs startMove to have created a task; cancel(true) interrupts the task's thread, which
        // also ends a waitForSignal in progress.
        currentTask.cancel(true);
    }

    public void goBack() {
        // Runs before notifySignal so the woken task sees the moved cursor and handles the same
        // entry again.
        historyIterator.previous();
        notifySignal();
    }

    void showFileError (StorageBrowserFragment activity, String fileName) {
        Message m = activity.storageMonitor.obtainMessage(0, 7, 0);
        Bundle dialogBundle = new Bundle();
        dialogBundle.putString("fileName", fileName);
        m.setData(dialogBundle);
        activity.storageMonitor.sendMessageDelayed(m, 2000);

        waitForSignal();
        if (Thread.currentThread().isInterrupted()) {
            // Cancelled while asking: leave the existing file in place.
            mode = 3;
        }
    }

    /**
     * In MoveTask a clash is kept after the dialog when mode is 3 or 4 and replaced otherwise;
     * while mode stays 2, later clashes are replaced without asking, and while it stays 4 they are
     * kept.
     */
    public void retry() {
        mode = 1;
        notifySignal();
    }

    public void skip() {
        mode = 2;
        notifySignal();
    }

    public void overwrite() {
        mode = 3;
        notifySignal();
    }

    public void abort() {
        mode = 4;
        notifySignal();
    }

    // Delete the entries listed after the given path; if the path is the source dir, delete them all
    final void deleteItemsAfter(Context context, List<String> list, String path) {
        // Example: list [/s/a, /s/a/b, /s/a/b/c] and path /s/a give index 0, so /s/a/b/c and then
        // /s/a/b are deleted and the list ends as [/s/a]. Walking from the end removes deeper
        // folders before their parents and keeps lower indexes valid.
        int index = list.indexOf(path);
        // A path that is absent or last leaves the list untouched, unless it equals sourceDir, in
        // which case every recorded folder is deleted.
        if (index == -1 || index == list.size() - 1) {
            if (path.equals(sourceDir)) {
                // Delete all files
                for (int i = list.size() - 1; i > -1; i--) {
                    NdLog.logDebug("Deleting...", list.get(i));
                    FileUtil.deleteRecursive(new File(list.get(i)));
                    FileUtil.scanFile(context, new File(list.get(i)));
                    list.remove(i);
                }

                return;
            }

            return;
        }

        for (int i = list.size() - 1; i > index; i--) {
            NdLog.logDebug("Deleting...", list.get(i));
            FileUtil.deleteRecursive(new File(list.get(i)));
            FileUtil.scanFile(context, new File(list.get(i)));
            list.remove(i);
        }
    }

    /**
     * Deletes every entry with FileUtil.deleteFile, newest first, rescans each path and leaves the
     * list empty.
     */
    void deleteAllItems(Context context, List<String> list) {
        for (int i = list.size() - 1; i > -1; i--) {
            NdLog.logDebug("Deleting...", list.get(i));
            FileUtil.deleteFile(context, new File(list.get(i)));
            FileUtil.scanFile(context, new File(list.get(i)));
            list.remove(i);
        }
    }

    /**
     * Remote form of deleteItemsAfter that deletes through FileCommands on the source host. An
     * entry leaves the list only when deleteFile returns true; a false result or an IO, parse or
     * authorization exception keeps it, and the loop goes on.
     */
    void deleteRemoteItemsAfter(List<String> list, String path) {
        int index = list.indexOf(path);
        if (index == -1 || index == list.size() - 1) {
            if (path.equals(sourceDir)) {
                // Delete all files
                for (int i = list.size() - 1; i > -1; i--) {
                    NdLog.logDebug("Deleting...", list.get(i));
                    try {
                        if (new FileCommands().deleteFile(callback, sourceUid, sourceIp, sourcePort, list.get(i), sourcePartition)) {
                            list.remove(i);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    } catch (UnauthorizedException e) {
                        e.printStackTrace();
                    }
                }

                return;
            }

            return;
        }

        for (int i = list.size() - 1; i > index; i--) {
            NdLog.logDebug("Deleting...", list.get(i));
            try {
                if (new FileCommands().deleteFile(callback, sourceUid, sourceIp, sourcePort, list.get(i), sourcePartition)) {
                    list.remove(i);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (UnauthorizedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes every entry on the source host; entries whose delete fails or throws stay in the
     * list.
     */
    void deleteAllRemoteItems(List<String> list) {
        for (int i = list.size() - 1; i > -1; i--) {
            NdLog.logDebug("Deleting...", list.get(i));
            try {
                if (new FileCommands().deleteFile(callback, sourceUid, sourceIp, sourcePort, list.get(i), sourcePartition)) {
                    list.remove(i);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (UnauthorizedException e) {
                e.printStackTrace();
            }
        }
    }
}
