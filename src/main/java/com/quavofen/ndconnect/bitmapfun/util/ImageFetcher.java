/*
 * Decodes a local image file at reduced resolution. A first pass reads only the image size,
 * calculateInSampleSize picks a power-of-two step down, and a second pass decodes the pixels.
 */
package com.quavofen.ndconnect.bitmapfun.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Image worker for image files on the phone (a path, or a downloaded copy in the cache folder),
 * decoded at about the given size to save memory.
 */
public class ImageFetcher extends ImageWorker {
    private final int imageSize;

    public ImageFetcher(Context context, int imageSize) {
        super(context);
        this.imageSize = imageSize;
    }

    @Override
    protected Bitmap processBitmap(Object data) {
        String path = String.valueOf(data);
        if (path.startsWith("file://")) {
            path = path.substring("file://".length());
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds only outWidth and outHeight are filled in; no pixels are
        // allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, imageSize, imageSize);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The largest power of two that keeps both sides at least the requested size.
     */
    static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        int height = options.outHeight;
        int width = options.outWidth;
        // For a 4000×3000 image and size 500, the step grows to 2 and then 4. At 8 the height
        // would be 375, below 500, so it stops at 4 and gives 1000×750. A size of 0 or less, as
        // with an unreadable file, keeps 1.
        while (height / (inSampleSize * 2) >= reqHeight && width / (inSampleSize * 2) >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
