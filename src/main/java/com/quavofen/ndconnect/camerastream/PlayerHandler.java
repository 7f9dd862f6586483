/*
 * Handles messages on its looper's thread. Message 1 resets the stall counter, resets and releases
 * any current media player, restarts the local stream with the buffering indicator shown, and
 * cancels the position timer. Message 2 sets the action bar title to the camera's name followed by
 * serverName.
 */
package com.quavofen.ndconnect.camerastream;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.quavofen.ndconnect.DeviceManager;
import com.quavofen.ndconnect.util.NdLog;

class PlayerHandler extends Handler {

    final NextCamActivity activity;

    PlayerHandler(NextCamActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        // what 1: restart the stream, what 2: refresh the title
        if (msg.what == 1) {
            NdLog.logDebug("NextCamPlayer", "RESTART!!!");
            // lastMode is the stall counter that TrafficMonitorTask increments. Zeroing it gives
            // the restarted stream a fresh count.
            activity.lastMode = 0;
            if (activity.mediaPlayer != null) {
                activity.mediaPlayer.reset();
                activity.mediaPlayer.release();
            }
            activity.startLocalStream(activity.httpTransport);
            activity.bufferingIndicator.setVisibility(View.VISIBLE);
            activity.cancelPositionTimer();
        }


        if (msg.what == 2) {
            activity.getSupportActionBar().setTitle(DeviceManager.associatedList.get(activity.cameraIndex).device.name + " " + activity.serverName);
        }
    }
}
