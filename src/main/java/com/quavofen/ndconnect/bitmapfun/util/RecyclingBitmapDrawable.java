/*
 * A BitmapDrawable built with the same arguments. It adds no behaviour, so it draws and sizes just
 * like a plain BitmapDrawable of that bitmap.
 */
package com.quavofen.ndconnect.bitmapfun.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * Drawable for decoded images on platforms before Honeycomb, where bitmaps live outside the heap.
 */
public class RecyclingBitmapDrawable extends BitmapDrawable {

    public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }
}
