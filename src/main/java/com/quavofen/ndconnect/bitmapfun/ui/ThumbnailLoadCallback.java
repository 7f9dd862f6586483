/*
 * Picasso callback for the fragment's local-path load. On success and on failure alike it asks the
 * fragment to trigger the download service, which sends at most one request while serviceCalled is
 * unset.
 */
package com.quavofen.ndconnect.bitmapfun.ui;

import com.quavofen.ndconnect.util.NdLog;

class ThumbnailLoadCallback implements com.squareup.picasso.Callback {
    final ImageDetailFragment fragment;

    ThumbnailLoadCallback(ImageDetailFragment f){
        fragment = f;
    }

    // load failed
    @Override
    public void onError() {
        NdLog.logDebug(ImageDetailFragment.TAG, "Picasso load thumbnail failed");
        fragment.triggerService();
    }

    // load succeeded
    @Override
    public void onSuccess() {
        fragment.triggerService();
    }
}
