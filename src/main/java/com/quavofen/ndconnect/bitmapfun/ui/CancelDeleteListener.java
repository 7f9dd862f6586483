/*
 * Negative-button handler of the delete dialog. It does nothing, so the dialog closes and the
 * current image is kept.
 */
package com.quavofen.ndconnect.bitmapfun.ui;

import android.content.DialogInterface;

class CancelDeleteListener implements DialogInterface.OnClickListener {
    final ImageDetailActivity activity;

    CancelDeleteListener(ImageDetailActivity parentActivity) {
        activity = parentActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
