/*
 * Forwards a click on whatever view it is attached to straight to the activity's takeSnapshot,
 * without looking at which view was clicked.
 */
package com.quavofen.ndconnect.camerastream;

import android.view.View;

/******************************************************************************
 * Snapshot hotspot click listener
 ******************************************************************************/
class PrimaryClickListener implements View.OnClickListener {

    final NextCamActivity activity;

    PrimaryClickListener(NextCamActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.takeSnapshot();
    }
}
