/*
 * Runs one cache command on the image worker from doInBackground. The first parameter, an Integer,
 * picks clear, flush, close or clear-on-exit; other values do nothing, and the task returns null.
 */
package com.quavofen.ndconnect.bitmapfun.util;

public class WorkerCommandTask extends WorkerTask {
    protected WorkerCommandTask(ImageWorker worker) {
        super();
        this.worker = worker;
    }

    @Override
    protected Object doInBackground(Object... params) {
        return runCommand(params);
    }

    final ImageWorker worker;

    protected Void runCommand(Object... params) {
        // Unboxing cast: a first argument that is not an Integer throws ClassCastException.
        int commandValue = (int) params[0];
        // dispatch the cache command
        switch (commandValue) {
            case 0:
                worker.clearCache();
                break;
            case 1:
                worker.flushCacheInternal();
                break;
            case 2:
                worker.closeCacheInternal();
                break;
            case 3:
                worker.clearCacheOnExit();
                break;
            default:
                break;
        }
        return null;
    }
}
