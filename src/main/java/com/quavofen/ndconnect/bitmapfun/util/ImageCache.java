/*
 * Two-level store for decoded images. put() fills an LRU memory cache of drawables and a map of
 * bitmaps still waiting to be written. flush() writes that map to disk as JPEG files named by
 * CacheKeys, and get() reads the pending map first and then disk. getInstance keeps one cache per
 * FragmentManager inside a retained fragment, so it outlives activity recreation. The pending map
 * is the only state guarded by a lock, shared between put, get, flush and clear.
 */
package com.quavofen.ndconnect.bitmapfun.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Decoded images: a memory cache of drawables, and a disk cache of the decoded (resized) bitmaps
 * that put() fills and flush() writes out. One instance survives configuration changes in a
 * retained fragment.
 */
public class ImageCache {
    private static final String TAG = "ImageCache";

    private final LruCache<String, BitmapDrawable> memoryCache;
    private final File diskCacheDir;
    private final Map<String, Bitmap> unwritten = new HashMap<String, Bitmap>();

    private ImageCache(ImageCacheParams params) {
        // The budget is counted in kilobytes, the same unit as memCacheSize. A bitmap under 1 KB
        // still counts as 1, so tiny images can't fill the cache for free; a 600-byte bitmap costs
        // 1.
        memoryCache = new LruCache<String, BitmapDrawable>(params.memCacheSize) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                // kilobytes, as the cache size
                int kb = value.getBitmap().getByteCount() / 1024;
                return kb == 0 ? 1 : kb;
            }
        };
        diskCacheDir = params.diskCacheDir;
    }

    /**
     * The cache kept by the retained fragment of this FragmentManager, made on first use.
     */
    public static ImageCache getInstance(FragmentManager fm, ImageCacheParams params) {
        RetainFragment retainFragment = (RetainFragment) fm.findFragmentByTag(TAG);
        if (retainFragment == null) {
            retainFragment = new RetainFragment();
            // commitAllowingStateLoss lets the fragment be added even after the activity has saved
            // its state.
            fm.beginTransaction().add(retainFragment, TAG).commitAllowingStateLoss();
        }
        // params only matter when the cache is first made. Later calls get the existing cache and
        // their params are ignored.
        if (retainFragment.cache == null) {
            retainFragment.cache = new ImageCache(params);
        }
        return retainFragment.cache;
    }

    /** From memory only. */
    public BitmapDrawable getCachedImage(String key) {
        return memoryCache.get(key);
    }

    /** From disk; null when not stored. */
    public Bitmap get(String key) {
        // Bitmaps put but not yet flushed are found here without touching disk. Each disk hit
        // decodes the whole file again.
        synchronized (unwritten) {
            Bitmap pending = unwritten.get(key);
            if (pending != null) {
                return pending;
            }
        }
        File file = new File(diskCacheDir, CacheKeys.hashKeyForDisk(key));
        return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
    }

    public void put(String key, BitmapDrawable value) {
        memoryCache.put(key, value);
        synchronized (unwritten) {
            unwritten.put(key, value.getBitmap());
        }
    }

    /** Writes the bitmaps put since the last flush to disk. */
    public void flush() {
        Map<String, Bitmap> toWrite;
        synchronized (unwritten) {
            // The pending map is copied and cleared under the lock, and the files are then written
            // outside it. Bitmaps put during the write wait for the next flush.
            toWrite = new HashMap<String, Bitmap>(unwritten);
            unwritten.clear();
        }
        // If the folder can't be made, the copied entries are already removed from the pending map
        // and are not written.
        if (toWrite.isEmpty() || !(diskCacheDir.isDirectory() || diskCacheDir.mkdirs())) {
            return;
        }
        for (Map.Entry<String, Bitmap> e : toWrite.entrySet()) {
            OutputStream out = null;
            try {
                out = new FileOutputStream(new File(diskCacheDir, CacheKeys.hashKeyForDisk(e.getKey())));
                // A key always maps to the same file name, so writing it again overwrites the
                // older file. Quality is 70.
                e.getValue().compress(Bitmap.CompressFormat.JPEG, 70, out);
            } catch (IOException ex) {
                // A failure on one file is logged and the remaining files are still written.
                ex.printStackTrace();
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    public void clearMemory() {
        memoryCache.evictAll();
    }

    /** Empties both caches. */
    public void clear() {
        clearMemory();
        synchronized (unwritten) {
            unwritten.clear();
        }
        // listFiles returns null when the folder doesn't exist, which is why the loop is guarded.
        File[] files = diskCacheDir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    /**
     * Holds the cache across configuration changes.
     */
    public static class RetainFragment extends Fragment {
        ImageCache cache;

        public RetainFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The retained fragment survives configuration changes, and its cache field with it.
            setRetainInstance(true);
        }
    }
}
