/*
 * Forwards a click on whatever view it is attached to straight to the activity's openSnapshotList,
 * without looking at which view was clicked.
 */
package com.quavofen.ndconnect.camerastream;

import android.view.View;

/******************************************************************************
 * Snapshot list hotspot click listener
 ******************************************************************************/
class SecondaryClickListener implements View.OnClickListener {

    final NextCamActivity activity;

    SecondaryClickListener(NextCamActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
       activity.openSnapshotList();
    }
}
