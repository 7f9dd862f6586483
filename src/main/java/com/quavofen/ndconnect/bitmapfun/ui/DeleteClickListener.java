/*
 * Forwards a click on the toolbar's delete button to onDelete of the toolbar's current action
 * listener.
 */
package com.quavofen.ndconnect.bitmapfun.ui;

import android.view.View;

class DeleteClickListener implements View.OnClickListener {
    final ImageDetailToolbar toolbar;

    DeleteClickListener(ImageDetailToolbar t) {
        toolbar = t;
    }

    @Override
    public void onClick(View v) {
        toolbar.actionListener.onDelete();
    }
}
