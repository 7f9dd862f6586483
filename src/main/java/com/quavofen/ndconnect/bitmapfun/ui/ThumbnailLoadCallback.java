package com.quavofen.ndconnect.bitmapfun.ui;

import com.quavofen.ndconnect.util.NdLog;

/**
 * Both callbacks call triggerService, whose serviceCalled flag limits the result to one service
 * request.
 */
class ThumbnailLoadCallback implements com.b.a.m {
    final ImageDetailFragment fragment;

    ThumbnailLoadCallback(ImageDetailFragment f){
        fragment = f;
    }

    // load failed
    @Override
    public void a() {
        NdLog.logDebug(ImageDetailFragment.TAG, "Picasso load thumbnail failed");
        fragment.triggerService();
    }

    // load succeeded
    @Override
    public void b() {
        fragment.triggerService();
    }
}
