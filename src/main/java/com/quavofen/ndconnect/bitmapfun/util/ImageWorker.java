/*
 * Binds images to ImageViews. loadImage serves a memory-cache hit at once. Otherwise it cancels
 * any other pending load on the view, shows a placeholder AsyncDrawable tied to a new
 * ImageLoadTask, and runs that task on the thread pool. The pause and exit flags, with their lock,
 * are package-visible for the tasks built with this worker. The cache exists only after
 * addImageCache and is dropped again by closeCacheInternal.
 */
package com.quavofen.ndconnect.bitmapfun.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Loads images into ImageViews off the main thread through an {@link ImageCache}; subclasses say
 * how an image is made from its key ({@link #processBitmap}).
 */
public abstract class ImageWorker {
    ImageCache cache;
    private Bitmap loadingBitmap;
    boolean exitTasksEarly = false;
    boolean paused = false;
    final Object lock = new Object();
    protected Resources resources;

    protected ImageWorker(Context context) {
        resources = context.getResources();
    }

    /**
     * Shows the image for data (a path) in imageView: at once from the memory cache, else through
     * a background task while the loading image shows.
     */
    public void loadImage(Object data, ImageView imageView) {
        if (data == null) {
            return;
        }
        // The cache key is String.valueOf(data), so the same path string always hits the same
        // entry.
        BitmapDrawable value = cache != null ? cache.getCachedImage(String.valueOf(data)) : null;
        if (value != null) {
            imageView.setImageDrawable(value);
        } else if (cancelPotentialWork(data, imageView)) {
            ImageLoadTask task = new ImageLoadTask(this, imageView);
            // The placeholder holds the task, which lets later calls find and cancel it through
            // getBitmapWorkerTask.
            imageView.setImageDrawable(new AsyncDrawable(resources, loadingBitmap, task));
            // The thread pool lets several loads run at once, instead of one after another on the
            // default serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
        }
    }

    public void setLoadingImage(Bitmap bitmap) {
        loadingBitmap = bitmap;
    }

    public void addImageCache(FragmentManager fragmentManager, ImageCacheParams cacheParams) {
        cache = ImageCache.getInstance(fragmentManager, cacheParams);
    }

    public ImageCache getImageCache() {
        return cache;
    }

    /**
     * With true, running and new tasks skip their work (e.g. while the activity is leaving).
     */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        this.exitTasksEarly = exitTasksEarly;
        // Turning pausing off wakes any waiting task, so it can see the new exit flag and not stay
        // blocked.
        setPauseWork(false);
    }

    /**
     * Holds new loads until called with false.
     */
    public void setPauseWork(boolean pauseWork) {
        // The flag is written under the lock that waiting threads use, and notifyAll wakes every
        // one of them when loads resume.
        synchronized (lock) {
            paused = pauseWork;
            if (!paused) {
                lock.notifyAll();
            }
        }
    }

    /** Makes the image for data; runs on a background thread. */
    protected abstract Bitmap processBitmap(Object data);

    public static void cancelWork(ImageView imageView) {
        ImageLoadTask task = getBitmapWorkerTask(imageView);
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * Cancels the view's pending load unless it is for the same data; false when that load is
     * still to come.
     */
    static boolean cancelPotentialWork(Object data, ImageView imageView) {
        ImageLoadTask task = getBitmapWorkerTask(imageView);
        if (task != null) {
            // A task with no key or a different key is cancelled and true is returned. The same
            // path string returns false, so the running load is kept.
            if (task.key == null || !task.key.equals(data)) {
                task.cancel(true);
            } else {
                return false;
            }
        }
        return true;
    }

    /** The load task bound to the view, or null. */
    static ImageLoadTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                // The weak reference may already be cleared, which makes this null.
                return ((AsyncDrawable) drawable).task.get();
            }
        }
        return null;
    }

    static void setImageDrawable(ImageWorker worker, ImageView imageView, Drawable drawable) {
        imageView.setImageDrawable(drawable);
    }

    public void clearCache() {
        if (cache != null) {
            cache.clear();
        }
    }

    protected void flushCacheInternal() {
        if (cache != null) {
            cache.flush();
        }
    }

    protected void closeCacheInternal() {
        if (cache != null) {
            // Pending bitmaps are written before the cache is let go. After this, loads use no
            // cache until addImageCache is called again.
            cache.flush();
            cache = null;
        }
    }

    /** Drops the decoded images held in memory, keeping those on disk. */
    protected void clearCacheOnExit() {
        if (cache != null) {
            cache.clearMemory();
        }
    }

    /** Flushes the disk cache in the background. */
    public void flushCache() {
        new WorkerCommandTask(this).execute(1);
    }

    /** Writes out and lets go of the cache in the background. */
    public void closeCache() {
        new WorkerCommandTask(this).execute(2);
    }

    /**
     * The loading image, bound to the task that will replace it.
     */
    static class AsyncDrawable extends BitmapDrawable {
        /**
         * Weak, so the placeholder on a view doesn't keep a finished or abandoned task alive.
         */
        final WeakReference<ImageLoadTask> task;

        AsyncDrawable(Resources res, Bitmap bitmap, ImageLoadTask task) {
            super(res, bitmap);
            this.task = new WeakReference<ImageLoadTask>(task);
        }
    }
}
