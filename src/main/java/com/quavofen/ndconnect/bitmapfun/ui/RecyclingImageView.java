/*
 * Zoomable PhotoView for image pages. Both constructors only pass their arguments on, so creation
 * in code and from XML behaves exactly as PhotoView does.
 */
package com.quavofen.ndconnect.bitmapfun.ui;

import android.content.Context;
import android.util.AttributeSet;

import uk.co.senab.photoview.PhotoView;

/**
 * The zoomable image view of an image page.
 */
public class RecyclingImageView extends PhotoView {

    public RecyclingImageView(Context context) {
        super(context);
    }

    public RecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
