/*
 * Forwards a click on the toolbar's copy button to onCopy of the toolbar's action listener.
 */
package com.quavofen.ndconnect.bitmapfun.ui;

import android.view.View;

class CopyClickListener implements View.OnClickListener {
    final ImageDetailToolbar toolbar;

    CopyClickListener(ImageDetailToolbar t) {
        toolbar = t;
    }

    @Override
    public void onClick(View v) {
        toolbar.actionListener.onCopy();
    }
}
