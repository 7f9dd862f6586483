package com.quavofen.ndconnect.bitmapfun.ui;

/**
 * Holds an image's index, the total count and flags, together with the
 * {@link ImageDetailService} they belong to.
 */
public class ImageViewParams {
    /**
     * All fields are final and are set only by the constructor; flags are stored as given, without
     * interpretation.
     */
    public final int flags;
    public final int index;
    public final int total;
    final ImageDetailService service;

    public ImageViewParams(final ImageDetailService service,
                           final int index, final int total, final int flags) {
        this.service = service;
        this.index = index;
        this.total = total;
        this.flags = flags;
    }
}
