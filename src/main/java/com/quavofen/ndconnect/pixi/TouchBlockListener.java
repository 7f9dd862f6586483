/*
 * While the progress overlay is visible, consumes every touch so the settings rows underneath
 * receive none.
 */
package com.quavofen.ndconnect.pixi;

import android.view.MotionEvent;
import android.view.View;

class TouchBlockListener implements View.OnTouchListener {
    final PixiSettingsFragment owner;

    TouchBlockListener(PixiSettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public boolean onTouch(View arg0, MotionEvent arg1) {
        return true;
    }
}
