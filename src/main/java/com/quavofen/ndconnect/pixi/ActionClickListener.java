/*
 * Holds the motion activity and forwards every click on the view it is attached to to the
 * activity's showMenu method.
 */
package com.quavofen.ndconnect.pixi;

import android.view.View;

/**
 * Shows the activity's delete menu when clicked.
 */
final class ActionClickListener implements View.OnClickListener {
    final PixiMotionActivity activity;

    ActionClickListener(PixiMotionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.showMenu();
    }
}
