/*
 * Click handler that toggles local playback on the owning LocalPlayerActivity, whatever view it is
 * attached to.
 */
package com.quavofen.ndconnect.videoplayer;

import android.view.View;

class ControlClickListener implements View.OnClickListener {
    final LocalPlayerActivity activity;

    ControlClickListener(LocalPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.togglePlayback();
    }
}
