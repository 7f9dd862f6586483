/*
 * Click listener that finishes the given RipBitRateActivity whenever the view it is attached to is
 * tapped.
 */
package com.quavofen.ndconnect;

import android.view.View;

class CloseOnClickListener implements View.OnClickListener {
    final RipBitRateActivity activity;

    CloseOnClickListener(RipBitRateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
