/*
 * Click handler that leaves every play or pause decision to the activity's togglePlayPause.
 */
package com.quavofen.ndconnect.videoplayer;

import android.view.View;

class PlayButtonListener implements View.OnClickListener {
    final IjkVideoPlayerActivity activity;

    PlayButtonListener(IjkVideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Every click delegates to togglePlayPause, whatever view was clicked.
        activity.togglePlayPause();
    }
}
