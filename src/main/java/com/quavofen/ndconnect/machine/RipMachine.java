/*
 * Starts a rip task for the transfer set in the shared TransferMachine fields and pauses it for
 * dialog answers the same way MoveMachine does. A dialog message is posted to the fragment's
 * handler, the task blocks on a static monitor, and the UI's answer methods set mode and notify.
 * The native lame library is loaded when the class is first initialised and backs the two native
 * methods.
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
import com.quavofen.ndconnect.provider.FileEntry;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.NetworkClient;

import java.util.ListIterator;

public class RipMachine extends TransferMachine {
    /**
     * Separate from MoveMachine's monitor, so a notify here wakes only a thread waiting in this
     * class.
     */
    static String watchdogLock = "rip_watch_dog";
    WifiManager.WifiLock wifiLock;
    PowerManager.WakeLock wakeLock;
    /**
     * Held in these fields rather than in the inherited context and callback, which this
     * constructor does not set.
     */
    Context hostContext;
    NetworkClient transferCallback;
    ListIterator<FileEntry> historyIterator;
    private AsyncTask currentTask;

    int mode;

    static {
        // Runs once when the class is initialised; if the library is missing, loading fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("mp3lame");
    }

    public RipMachine(Context context, NetworkClient callback) {
        hostContext = context;
        transferCallback = callback;

        WifiManager wifiManager = (WifiManager) hostContext.getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Rip-WifiLock");
        wifiLock.setReferenceCounted(false);

        PowerManager powerManager = (PowerManager) hostContext.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Rip-WakeLock");
        wakeLock.setReferenceCounted(false);
    }

    public void startTransfer(StorageBrowserFragment activity, int command) {
        NdLog.logDebug("RipMachine", "mSourceType: " + sourceType);
        NdLog.logDebug("RipMachine", "mSourceUID: " + sourceUid);
        NdLog.logDebug("RipMachine", "mSourceIP: " + sourceIp);
        NdLog.logDebug("RipMachine", "mSourcePort: " + sourcePort);
        NdLog.logDebug("RipMachine", "mSourceDir: " + sourceDir);
        NdLog.logDebug("RipMachine", "mSourcePartition: " + sourcePartition);

        NdLog.logDebug("RipMachine", "mDestType: " + destType);
        NdLog.logDebug("RipMachine", "mDestUID: " + destUid);
        NdLog.logDebug("RipMachine", "mDestIP: " + destIp);
        NdLog.logDebug("RipMachine", "mDestPort: " + destPort);
        NdLog.logDebug("RipMachine", "mDestDir: " + destDir);
        NdLog.logDebug("RipMachine", "mDestPartition: " + destPartition);

        // Only sourceType 1 starts a task, passing command to RipTask as its execute argument;
        // other types start nothing.
        switch (sourceType) {
            case 1:
                currentTask = new RipTask(this, activity);
                ((RipTask)currentTask).execute(command);
                break;
        }
    }

    /**
     * Blocks until notifySignal runs; an interrupt from cancel(true) ends the wait and re-sets the
     * flag, which showFileError turns into mode 3.
     */
    final void waitForSignal() {
        synchronized (watchdogLock) {
            try {
                watchdogLock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }
    }

    final void notifySignal() {
        synchronized (watchdogLock) {
            watchdogLock.notify();
        }
    }

    void showRipError(Context c, StorageBrowserFragment activity) {
        Message m = activity.storageMonitor.obtainMessage(0, 16, 0);
        Bundle dialogBundle = new Bundle();
        dialogBundle.putString("title", c.getString(R.string.error_rip));
        dialogBundle.putString("msg", c.getString(R.string.ask_to_continue));
        m.setData(dialogBundle);
        // Posted 2000 ms later, while the calling task thread blocks at once until an answer
        // method notifies.
        activity.storageMonitor.sendMessageDelayed(m, 2000);
        waitForSignal();
    }

    public void resume() {
        notifySignal();
    }

    public void cancel() {
        currentTask.cancel(true);
    }

    public void goBack() {
        // Steps the iterator back before waking the task, so the same entry is handled again.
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
     * Each answer stores its code in mode before notifying, so the woken task reads the new value.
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

    /********** Lame Section **********/
    // Get Lame version number
    final native String getLameVersion();

    /**
     * Native conversion implemented in the loaded lame library; the returned code comes from that
     * library.
     */
    final native int convertAudio(String inputPath,
                                  String outputPath,
                                  int pcmLength,
                                  int sampleRate,
                                  int channels,
                                  int bitRate);
}
