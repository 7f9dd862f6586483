/*
 * Turns SaveSnapshotTask's result messages into toasts on the handler's own looper thread. what 0
 * formats snapshot_success with the path in msg.obj, what 1 shows snapshot_failed, and any other
 * code is ignored.
 */
package com.quavofen.ndconnect.camerastream;

import android.os.Handler;
import android.os.Message;

import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.util.ToastHelper;

class SnapshotHandler extends Handler {

    final NextCamActivity activity;

    SnapshotHandler(NextCamActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 0:
                // msg.obj is the relative path string that SaveSnapshotTask sets.
                String text = activity.getString(R.string.snapshot_success, msg.obj);
                ToastHelper.showToast(activity.context, text);
                break;
            case 1:
                ToastHelper.showToast(activity.context, activity.getString(R.string.snapshot_failed));
                break;
        }
    }
}
