/*
 * Common base of the image services. It holds the three action strings they handle and passes the
 * worker thread's name to IntentService, which queues intents and handles them one at a time.
 */
package com.quavofen.ndconnect.bitmapfun.util;

import android.app.IntentService;

/**
 * Base of the image services: an IntentService that handles the image actions one at a time.
 */
public abstract class ImageService extends IntentService {

    public static final String ACTION_DOWNLOAD = "com.quavofen.ndconnect.bitmapfun.action.DOWNLOAD";
    public static final String ACTION_FETCH = "com.quavofen.ndconnect.bitmapfun.action.FETCH";
    public static final String ACTION_CANCEL = "com.quavofen.ndconnect.bitmapfun.action.CANCEL";

    public ImageService(String name) {
        super(name);
    }
}
