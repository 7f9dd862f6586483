/*
 * Forwards a click on the attached view to the fragment's togglePlayPause.
 */
package com.quavofen.ndconnect.pixi;

import android.view.View;

class ForwardClickListener implements View.OnClickListener {
    final EventDetailFragment fragment;

    ForwardClickListener(EventDetailFragment value) {
        fragment = value;
    }

    @Override
    public void onClick(View v) {
        fragment.togglePlayPause();
    }
}
