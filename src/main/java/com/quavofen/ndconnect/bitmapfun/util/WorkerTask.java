package com.quavofen.ndconnect.bitmapfun.util;

import android.os.AsyncTask;

/**
 * Base of the image worker's background tasks: one Object in (image key or cache command), one
 * Object out.
 */
public abstract class WorkerTask extends AsyncTask<Object, Void, Object> {
}
