/*
 * Loads one image for an ImageView on behalf of an ImageWorker. The background step waits while
 * the worker is paused, tries the worker's cache, otherwise asks the worker to process the key,
 * then wraps the bitmap as a drawable and caches it; the post-execute step sets it on the view. A
 * weak reference holds the view, and the view counts as attached only while its current task is
 * this one, so a reused view never gets a stale image. Cancellation wakes paused tasks through the
 * shared lock.
 */
package com.quavofen.ndconnect.bitmapfun.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.quavofen.ndconnect.util.DeviceUtil;

import java.lang.ref.WeakReference;

class ImageLoadTask extends WorkerTask {
    final ImageWorker worker;
    private final WeakReference<ImageView> imageViewRef;
    Object key;

    @Override
    protected Object doInBackground(Object... params) {
        return loadBitmap(params);
    }

    @Override
    protected void onPostExecute(Object value) {
        displayDrawable((BitmapDrawable) value);
    }

    @Override
    protected void onCancelled(Object value) {
        notifyCancelled((BitmapDrawable) value);
    }

    public ImageLoadTask(ImageWorker worker, ImageView imageView) {
        super();
        this.worker = worker;
        imageViewRef = new WeakReference<ImageView>(imageView);
    }

    protected BitmapDrawable loadBitmap(Object... params) {
        // obtain key
        key = params[0];
        String keyString = String.valueOf(key);
        // wait while the worker is paused
        synchronized (worker.lock) {
            // The loop re-checks after each wake-up; the notifyAll in notifyCancelled lets a
            // cancelled task leave while the worker is still paused.
            while (worker.paused && !isCancelled()) {
                try {
                    worker.lock.wait();
                } catch (InterruptedException e) {
                }
            }
        }

        // obtain bitmap from cache
        Bitmap bitmap = null;
        // Each step re-checks cancellation, attachment and exitTasksEarly so work is skipped once
        // the view has moved on.
        if (worker.cache != null && !isCancelled() && getAttachedImageView() != null
                && !worker.exitTasksEarly) {
            bitmap = worker.cache.get(keyString);
        }

        // not cached, process the bitmap
        if (bitmap == null && !isCancelled() && getAttachedImageView() != null
                && !worker.exitTasksEarly) {
            bitmap = worker.processBitmap(params[0]);
        }

        BitmapDrawable drawable = null;
        if (bitmap != null) {
            if (DeviceUtil.isHoneycombOrLater()) {
                drawable = new BitmapDrawable(worker.resources, bitmap);
            } else {
                drawable = new RecyclingBitmapDrawable(worker.resources, bitmap);
            }

            // cache the drawable using the key
            if (worker.cache != null) {
                worker.cache.put(keyString, drawable);
            }
        }
        return drawable;
    }

    protected void displayDrawable(BitmapDrawable value) {
        BitmapDrawable drawable = null;
        // displaying
        if (!isCancelled() && !worker.exitTasksEarly) {
            drawable = value;
        }

        final ImageView imageView = getAttachedImageView();
        if (drawable != null && imageView != null) {
            ImageWorker.setImageDrawable(worker, imageView, drawable);
        }
    }

    protected void notifyCancelled(BitmapDrawable value) {
        super.onCancelled(value);
        synchronized (worker.lock) {
            worker.lock.notifyAll();
        }
    }

    private ImageView getAttachedImageView() {
        final ImageView imageView = imageViewRef.get();

        // Example: if the view was rebound to a newer task, this returns null and both loading and
        // display are skipped.
        if (this == ImageWorker.getBitmapWorkerTask(imageView)) {
            return imageView;
        }

        return null;
    }

}
