/*
 * Each time its Timer fires, checks whether the stream is still moving. In developer mode (the dev
 * preference), it turns the device-wide byte counts since the last run into rates, stores them in
 * serverName and cameraHost, and asks uiHandler to refresh the title. Every run then samples the
 * player's output frame rate. If that rate is unchanged over six consecutive runs, it sends
 * message 1 so PlayerHandler restarts the stream, then cancels itself.
 */
package com.quavofen.ndconnect.camerastream;

import android.net.TrafficStats;

import com.quavofen.ndconnect.util.NdLog;

import java.util.TimerTask;

class TrafficMonitorTask extends TimerTask {

    final NextCamActivity activity;

    /**
     * Output rate from the previous run. It starts at 0, so a player still reporting 0 counts as
     * unchanged from the first run.
     */
    float lastFps = 0;
    float fps;

    /**
     * The baselines are taken when the task is constructed, so the first dev-mode run measures
     * from construction time.
     */
    long lastTime = System.currentTimeMillis();
    long lastTxBytes = TrafficStats.getTotalTxBytes();
    long lastRxBytes = TrafficStats.getTotalRxBytes();


    TrafficMonitorTask(NextCamActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {

        if (activity.preferences.getBoolean("dev", false)) {

            long txBytes = TrafficStats.getTotalTxBytes();
            long rxBytes = TrafficStats.getTotalRxBytes();

            double time = System.currentTimeMillis() - lastTime;

            double rxBytesDiff = rxBytes - lastRxBytes;
            double txBytesDiff = txBytes - lastTxBytes;

            // Rates are computed only when both counters moved. Example: 2,000,000 received bytes
            // over 2000 ms gives 2000000 / 2.0 = 1,000,000, then / 1000 = 1000, so serverName
            // reads "1000B/s. Total rx = 2000000.0".
            if((rxBytesDiff != 0) && (txBytesDiff != 0)) {
                int rxBps = (int)(rxBytesDiff / (time / 1000)) / 1000;
                int txBps = (int)(txBytesDiff / (time / 1000)) / 1000;

                activity.serverName = rxBps + "B/s. " + "Total rx = " + rxBytesDiff;
                activity.cameraHost = txBps + "B/s. " + "Total tx = " + txBytesDiff;
            } else {
                // cameraHost keeps its previous value on this branch.
                activity.serverName = "No uploaded or downloaded bytes.";
            }
            activity.uiHandler.sendEmptyMessage(2);

            // Baselines reset only in dev mode. If dev mode is switched on later, the first
            // measurement reaches back to the last baseline.
            lastTime = System.currentTimeMillis();
            lastTxBytes = TrafficStats.getTotalTxBytes();
            lastRxBytes = TrafficStats.getTotalRxBytes();
        }

        // This step is not guarded by dev mode, so mediaPlayer must be non-null whenever the task
        // runs.
        fps = activity.mediaPlayer.getVideoOutputFramesPerSecond();

        NdLog.logDebug("NextCamPlayer", "fps:" + Float.toString(activity.mediaPlayer.getVideoDecodeFramesPerSecond()) +
                " Output Frame per sec: "+ Float.toString(activity.mediaPlayer.getVideoOutputFramesPerSecond()));

        // count consecutive checks with an unchanged output frame rate; restart after six
        if (lastFps == fps) {
            // The count lives in activity.lastMode, which PlayerHandler zeroes on restart.
            activity.lastMode++;
            NdLog.logDebug("NextCamPlayer", "The value of counter is " + Integer.toString(activity.lastMode));
        } else {
            activity.lastMode = 0;
        }
        lastFps = fps;

        // Example: an output rate stuck at 12.0 takes the counter from 1 to 6 over six runs, and
        // the sixth sends message 1. cancel stops any further runs of this instance.
        if (activity.lastMode >= 6) {
            activity.uiHandler.sendEmptyMessage(1);
            this.cancel();
        }
    }
}
