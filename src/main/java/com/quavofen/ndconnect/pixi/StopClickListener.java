/*
 * Forwards a click on its view to the fragment's nextEvent.
 */
package com.quavofen.ndconnect.pixi;

import android.view.View;

class StopClickListener implements View.OnClickListener {
    final EventDetailFragment fragment;

    StopClickListener(EventDetailFragment value) {
        fragment = value;
    }

    @Override
    public void onClick(View v) {
        fragment.nextEvent();
    }
}
