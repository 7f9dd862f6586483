/*
 * Shared state between this surface and its render thread. All fields are package-visible and are
 * read and set directly instead of through methods. The constructors only pass their arguments to
 * SurfaceView.
 */
package com.quavofen.ndconnect.camerastream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * Surface that MjpegRenderThread draws MJPEG frames on: the frames come from frameSource, and the
 * thread reads the view's size, scale mode (1 centre, 4 fit, 8 stretch), fps overlay settings and
 * colours from here.
 */
public class MjpegView extends SurfaceView {
    boolean running = false;
    boolean frameEnabled = false;
    boolean showFps = false;
    int scaleMode = 1;
    int overlayMode = 6;
    /**
     * viewWidth and viewHeight are the surface's size, and frameWidth and frameHeight the size of
     * the incoming frames. Scaling works from both pairs.
     */
    int viewWidth;
    int viewHeight;
    int frameWidth;
    int frameHeight;
    int backgroundColor = Color.BLACK;
    int textColor = Color.WHITE;
    Paint fpsPaint = new Paint();
    Bitmap currentFrame;
    MjpegFrameReader frameSource;

    public MjpegView(Context context) {
        super(context);
    }

    public MjpegView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
