/*
 * Draws frames from the view's frame source onto a SurfaceHolder in a loop that lasts while the
 * view's running flag is set, and draws nothing while frameEnabled is false. On each pass it reads
 * a frame, fits it into a rectangle chosen by the view's scaleMode, and draws it while holding the
 * holder's lock. It can also draw a cached frames-per-second label at a corner picked by
 * overlayMode. setViewSize changes the view size under the same lock. An IOException drops only
 * the current frame.
 */
package com.quavofen.ndconnect.camerastream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.SurfaceHolder;

import java.io.IOException;

public class MjpegRenderThread extends Thread {
    /**
     * Frames drawn since the label was last refreshed. It is counted only while showFps is set and
     * is reset to 0 on each refresh.
     */
    private int frameCount = 0;
    /**
     * Time in milliseconds of the last label refresh, or of thread start, which is the base of
     * each one-second window.
     */
    private long lastFrameTime;
    /**
     * Starts empty and is first set when the first one-second window ends.
     */
    private String fpsText = "";
    private SurfaceHolder holder;
    final MjpegView view;

    public MjpegRenderThread(MjpegView view, SurfaceHolder holder, Context context) {
        this.view = view;
        this.holder = holder;
    }

    /**
     * Mode 1 centres the frame unscaled, mode 4 scales it to fit the view with its aspect ratio
     * kept, mode 8 stretches it over the whole view, and any other mode returns null. Example for
     * mode 4: a 400x200 frame (ratio 2.0) in a 1000x1000 view gives height 1000/2.0 = 500, which
     * fits, so the width is 1000 and the rect is (0, 250, 1000, 750).
     */
    private Rect computeDrawRect(int frameWidth, int frameHeight) {
        Rect rect = null;
        int left = 0;
        int top = 0;
        if(this.view.scaleMode == 1) {
            left = this.view.viewWidth / 2 - frameWidth / 2;
            top = this.view.viewHeight / 2 - frameHeight / 2;
            rect = new Rect(left, top, left + frameWidth, top + frameHeight);
        } else if(this.view.scaleMode == 4) {
            // starts as the frame's aspect ratio, then holds the scaled width
            float drawWidth = (float)frameWidth / (float)frameHeight;
            // This is the height the frame would have if it were scaled to the full view width.
            int drawHeight = (int)((float)this.view.viewWidth / drawWidth);
            // If that is too tall, the height is pinned to the view and the width is derived from
            // the ratio. Example: a 400x200 frame in a 1000x300 view gives 500 > 300, so the size
            // is 600x300 and the rect is (200, 0, 800, 300).
            if(drawHeight > this.view.viewHeight) {
                drawHeight = this.view.viewHeight;
                drawWidth = (int)((float)this.view.viewHeight * drawWidth);
            } else {
                drawWidth = this.view.viewWidth;
            }

            int scaledLeft = this.view.viewWidth / 2 - (int)drawWidth / 2;
            int scaledTop = this.view.viewHeight / 2 - drawHeight / 2;
            rect = new Rect(scaledLeft, scaledTop, scaledLeft + (int)drawWidth, scaledTop + drawHeight);
        } else if(this.view.scaleMode == 8) {
            rect = new Rect(0, 0, this.view.viewWidth, this.view.viewHeight);
        }

        return rect;
    }

    /**
     * Takes the holder lock that also guards each draw. The new size is used from the next
     * computeDrawRect call onward.
     */
    public void setViewSize(int width, int height) {
        synchronized(this.holder) {
            this.view.viewWidth = width;
            this.view.viewHeight = height;
        }
    }

    /**
     * Renders fpsText into a new bitmap exactly the size of its text bounds. The bitmap is filled
     * with the background colour, then the text is drawn shifted by -bounds.left on a baseline at
     * the bitmap height minus the paint's descent. The paint is left set to textColor. Empty text
     * would give zero-size bounds, which Bitmap.createBitmap rejects, so run calls this only after
     * fpsText has been set.
     */
    private Bitmap renderFpsBitmap(Paint paint) {
        Rect bounds = new Rect();
        paint.getTextBounds(this.fpsText, 0, this.fpsText.length(), bounds);
        Bitmap bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        paint.setColor(this.view.backgroundColor);
        canvas.drawRect(0.0F, 0.0F, (float)bounds.width(), (float)bounds.height(), paint);
        paint.setColor(this.view.textColor);
        canvas.drawText(this.fpsText, (float)(-bounds.left), (float)(bounds.bottom - bounds.top) - paint.descent(), paint);
        return bitmap;
    }



    @Override
    public void run() {
        // Cached label bitmap. It stays null, so no label is drawn, until the first one-second
        // window ends.
        Bitmap fpsBitmap = null;
        this.lastFrameTime = System.currentTimeMillis();
        // DST_OVER composites new pixels behind the existing ones. It is set on drawPaint only
        // inside the overlay block, and the label itself is drawn with a null paint.
        PorterDuffXfermode layerComposite = new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);
        Paint drawPaint = new Paint();

        while(this.view.running) {
            if(this.view.frameEnabled) {
                Canvas canvas = null;

                try {
                    // Create initial frame if needed
                    if(this.view.currentFrame == null) {
                        this.view.currentFrame = Bitmap.createBitmap(
                                this.view.frameWidth,
                                this.view.frameHeight,
                                Bitmap.Config.ARGB_8888
                        );
                    }

                    // Get next frame
                    this.view.currentFrame = this.view.frameSource.readFrame();
                    if(this.view.currentFrame == null) {
                        continue; // Skip this iteration if no frame available
                    }

                    Rect drawRect = this.computeDrawRect(
                            this.view.currentFrame.getWidth(),
                            this.view.currentFrame.getHeight()
                    );

                    // The canvas is locked only after a frame is in hand, so a pass with no frame
                    // never locks the surface.
                    canvas = this.holder.lockCanvas();

                    synchronized(this.holder) {
                        // Draw the main frame
                        canvas.drawBitmap(this.view.currentFrame, null, drawRect, drawPaint);

                        if(this.view.showFps) {
                            drawPaint.setXfermode(layerComposite);

                            // Draw FPS overlay
                            if(fpsBitmap != null) {
                                // Bit 8 of overlayMode places the label at the frame rect's left
                                // edge, otherwise it is right-aligned. Bit 1 places it at the top,
                                // otherwise at the bottom. For example, overlayMode 9 gives
                                // top-left and 0 gives bottom-right.
                                int dx = (this.view.overlayMode & 8) == 8 ?
                                        drawRect.left :
                                        drawRect.right - fpsBitmap.getWidth();

                                int dy = ((this.view.overlayMode & 1) == 1) ?
                                        drawRect.top :
                                        drawRect.bottom - fpsBitmap.getHeight();

                                canvas.drawBitmap(fpsBitmap, dx, dy, null);
                            }

                            drawPaint.setXfermode(null);
                            this.frameCount++;

                            // Update FPS text every second
                            if(System.currentTimeMillis() - this.lastFrameTime >= 1000L) {
                                this.fpsText = this.frameCount + "fps";
                                this.frameCount = 0;
                                this.lastFrameTime = System.currentTimeMillis();

                                // Recycle old bitmap if it exists
                                if(fpsBitmap != null) {
                                    // Recycled before the reference is replaced, so its pixel
                                    // memory is freed right away.
                                    fpsBitmap.recycle();
                                }

                                // renderFpsBitmap changes the colour of view.fpsPaint, so that
                                // paint is left set to textColor afterwards.
                                fpsBitmap = renderFpsBitmap(this.view.fpsPaint);
                            }
                        }
                    }
                } catch(IOException ioe) {
                    // Drop this frame and try the next one
                } finally {
                    // The finally block runs after continue and after any exception, so a locked
                    // canvas is always unlocked and posted.
                    if(canvas != null) {
                        this.holder.unlockCanvasAndPost(canvas);
                    }
                }
            }
        }
    }
}
