/*
 * Forwards a click on its view to the fragment's previousEvent.
 */
package com.quavofen.ndconnect.pixi;

import android.view.View;

class RewindClickListener implements View.OnClickListener {
    final EventDetailFragment fragment;

    RewindClickListener(EventDetailFragment value) {
        fragment = value;
    }

    @Override
    public void onClick(View v) {
        fragment.previousEvent();
    }
}
