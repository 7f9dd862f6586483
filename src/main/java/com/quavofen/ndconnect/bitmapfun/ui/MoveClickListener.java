/*
 * Forwards a click on the toolbar's move button to onMove of the toolbar's action listener.
 */
package com.quavofen.ndconnect.bitmapfun.ui;

import android.view.View;

class MoveClickListener implements View.OnClickListener {
    final ImageDetailToolbar toolbar;

    MoveClickListener(ImageDetailToolbar t) {
        toolbar = t;
    }

    @Override
    public void onClick(View v) {
        toolbar.actionListener.onMove();
    }
}
