/*
 * Closes the given motion activity by calling its finish method whenever the attached view is
 * clicked.
 */
package com.quavofen.ndconnect.pixi;

import android.view.View;

final class FinishClickListener implements View.OnClickListener {
    final PixiMotionActivity activity;

    FinishClickListener(PixiMotionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
