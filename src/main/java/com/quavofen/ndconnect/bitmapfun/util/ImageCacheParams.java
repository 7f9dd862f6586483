/*
 * Settings read by ImageCache's constructor. The disk folder lives under the external cache
 * directory, or under the internal one when external storage gives none.
 */
package com.quavofen.ndconnect.bitmapfun.util;

import android.content.Context;

import java.io.File;

/**
 * Settings of an {@link ImageCache}: its disk folder (named uniqueName in the app's cache folder)
 * and its memory size.
 */
public class ImageCacheParams {
    /** Memory cache size in kilobytes. */
    int memCacheSize = 5 * 1024;
    File diskCacheDir;

    public ImageCacheParams(Context context, String uniqueName) {
        File cacheDir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        diskCacheDir = new File(cacheDir, uniqueName);
    }

    /**
     * Sets the memory cache to a share (e.g. 0.25f) of the app's maximum heap.
     */
    public void setMemCacheSizePercent(float percent) {
        // The result is in kilobytes of the maximum heap. With 0.25f and a 64 MB heap (67108864
        // bytes) it is 0.25 × 67108864 / 1024 = 16384 KB.
        memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
    }
}
