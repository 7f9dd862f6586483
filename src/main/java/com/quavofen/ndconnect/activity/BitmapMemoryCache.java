package com.quavofen.ndconnect.activity;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * Cache sizes are counted in KB, matching the KB budget FileListFragment passes in.
 */
class BitmapMemoryCache extends LruCache<String, Bitmap> {
    final FileListFragment fragment;

    BitmapMemoryCache(FileListFragment fragmentToCommunicateWith, int cacheSize) {
        super(cacheSize);
        fragment = fragmentToCommunicateWith;
    }

    /**
     * Measure item size in kilobytes rather than units which is more practical for a bitmap
     * cache
     */
    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        return bitmapSizeKb(key, bitmap);
    }

    protected int bitmapSizeKb(String key, Bitmap bitmap) {
        // Integer division rounds down, e.g. a 200x200 ARGB_8888 bitmap is 160000 bytes, which
        // counts as 156 KB.
        return bitmap.getByteCount() / 1024;
    }
}
