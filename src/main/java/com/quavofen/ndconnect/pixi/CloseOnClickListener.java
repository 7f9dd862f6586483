/*
 * Click listener that finishes the given EventDetailActivtiy whenever the view it is attached to
 * is clicked.
 */
package com.quavofen.ndconnect.pixi;

import android.view.View;

class CloseOnClickListener implements View.OnClickListener {
    
    final EventDetailActivtiy activity;

    CloseOnClickListener(EventDetailActivtiy activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(View view) {
        activity.finish();
    }

}
