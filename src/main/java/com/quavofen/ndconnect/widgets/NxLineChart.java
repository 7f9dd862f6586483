/*
 * Plots (x, value) pairs as a white line over a fading fill, with min and max guide lines, a
 * marker on each point and a value bubble above one focused point. setData stores the points and
 * range. layoutPoints runs from onSizeChanged and refresh and turns them into pixel positions plus
 * one touch strip per point. onDraw repaints a chart bitmap and an overlay bitmap and copies both
 * to the screen, while touches move the focus and report it to a ChartEventListener. Data given
 * after the view is sized appears only after refresh, because setData does not lay points out
 * itself.
 */
package com.quavofen.ndconnect.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.util.NdLog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Draw a line chart
 *
 */
public class NxLineChart extends View {

    private int viewWidth;                          // Width of the view
    private int viewHeight;                         // Height of the view
    private Canvas bufferCanvas;                    // Canvas for drawing into a bitmap (graph line, scale, shade area)
    private Bitmap bufferBitmap;                    // Bitmap containing the chart itself
    private Canvas overlayCanvas;                    // Canvas for drawing the focused value marker
    private Bitmap overlayBitmap;                    // Bitmap containing the focused value marker
    private Paint bitmapPaint;                      // Paint for bitmap
    private Paint linePaint;                        // Paint for the line graph
    private Paint guidePaint;
    private Paint areaPaint;                        // Paint clearing the area above the line graph
    private Paint axisPaint;                        // Paint for the horizontal & vertical axis
    private Paint labelPaint;                       // Paint for the chart label text
    private Paint valueTextPaint;
    private Shader gradientShader;                  // Color transition Shader
    /**
     * Screen position of each point, in the same order as dataPoints.
     */
    private List<Pair<Float, Float>> pixelPoints; // Points (pixel)
    /**
     * One full-height strip per point, unitWidth wide and centred on its x position, searched by
     * indexAt.
     */
    private List<Rect> hitRects;
    private RectF fillRect;
    private List<Pair<Double, Double>> dataPoints;  // Data points (unit)
    /**
     * Each value's offset from the mean, multiplied by yScale so that it is in pixels, positive
     * above the mean.
     */
    private List<Pair<Double, Double>> scaledPoints;  // Data points scaled around the mean value

    private final int defaultLeftMargin = 35;
    private final int defaultRightMargin = 23;
    private final int defaultBottomMargin = 80;
    /**
     * Pixels per one step of x.
     */
    private double unitWidth;
    /**
     * Only minX and maxX are read, as the value span that sets yScale.
     */
    private double leftBound, minX, maxX, topBound;
    /**
     * Pixel row on which the mean value is drawn.
     */
    private int baselineY;
    private double maxValue, minValue, meanValue;
    /**
     * Pixels per value unit.
     */
    private double yScale;

    private Bitmap pointBitmap;
    private Bitmap valueBitmap;
    /**
     * Used as both the horizontal and the vertical offset that centres the marker bitmap on a
     * point.
     */
    private int pointHalfWidth;
    private int valueHalfWidth;

    private Paint clearPaint;
    private float leftMargin;
    private float bottomMargin;
    private float rightMargin;
    private float edgePadding;
    /**
     * Top of the value bubble.
     */
    private float labelOffset;
    /**
     * Appended after the rounded value in the bubble; a degree sign unless setUnitSymbol replaces
     * it.
     */
    private String unitSymbol = Character.toString('°');
    /**
     * Index of the focused point in dataPoints, or -1 when there is none.
     */
    private int focusIndex = -1;
    private ChartEventListener eventListener = null;
    private Context context;

    public NxLineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initPaints();
    }

    public NxLineChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NxLineChart(Context context) {
        this(context, null);
    }

    public void setEventListener(ChartEventListener listener) {
        eventListener = listener;
    }

    public void setUnitSymbol(String s) {
        unitSymbol = s;
    }

    public void setRange(double leftBound, double minX, double topBound, double maxX) {
        this.leftBound = leftBound;
        this.minX = minX;
        this.topBound = topBound;
        this.maxX = maxX;
    }

    /**
     * Initialize paint for line graph and shades
     */
    private void initPaints() {
        // Line paint
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(dpToPx(context, 1));
        linePaint.setStyle(Style.STROKE);

        // Guide line paint
        guidePaint = new Paint();
        guidePaint.setAntiAlias(true);
        guidePaint.setColor(0xB4FFFFFF);
        guidePaint.setStrokeWidth(dpToPx(context, 1));
        guidePaint.setStyle(Style.STROKE);

        // Axis paint
        axisPaint = new Paint();
        axisPaint.setAntiAlias(true);
        axisPaint.setColor(Color.WHITE);
        axisPaint.setStrokeWidth(dpToPx(context, 1));
        axisPaint.setStyle(Style.STROKE);

        // Scale paint
        labelPaint = new Paint();
        labelPaint.setAntiAlias(true);
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextSize(dpToPx(context, 11));
        labelPaint.setStyle(Style.FILL);

        // Chart label text paint
        valueTextPaint = new Paint();
        valueTextPaint.setAntiAlias(true);
        valueTextPaint.setColor(Color.WHITE);
        valueTextPaint.setTextSize(dpToPx(context, 18));
        valueTextPaint.setStyle(Style.FILL);
        valueTextPaint.setTextAlign(Paint.Align.CENTER);

        // Area paint
        areaPaint = new Paint();
        areaPaint.setColor(0);
        // CLEAR mode erases whatever lies under the drawn shape, so this paint's colour and alpha
        // never show.
        areaPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        areaPaint.setAlpha(255);
        areaPaint.setAntiAlias(true);
        areaPaint.setDither(true);
        areaPaint.setStyle(Style.FILL);
        areaPaint.setStrokeJoin(Paint.Join.ROUND);
        areaPaint.setStrokeCap(Paint.Cap.ROUND);

        // Clear plot point canvas first
        clearPaint = new Paint();
        // Used with drawPaint at the start of each onDraw to wipe a whole buffer to transparent.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // Bitmap for memory canvas
        bitmapPaint = new Paint(Paint.DITHER_FLAG);

        // Bitmap for plotting point
        pointBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.indicator_chart_point);

        // Bitmap for tool bar
        valueBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_chart_value);

        pointHalfWidth = pointBitmap.getWidth() / 2;
        valueHalfWidth = valueBitmap.getWidth() / 2;
    }

    /**
     * Layout all data points
     */
    private void layoutPoints() {
        // Reset first, so with no data onDraw shows the no-data message and indexAt finds nothing.
        scaledPoints = null;
        hitRects = null;

        // Converted from dp on each layout; at density 2 the 35 dp left margin becomes 70 px.
        leftMargin = dpToPx(context, defaultLeftMargin);
        rightMargin = dpToPx(context, defaultRightMargin);
        bottomMargin = dpToPx(context, defaultBottomMargin);
        edgePadding = dpToPx(context, 5);
        labelOffset = dpToPx(context, 10);

        // The plot area runs from the line at y = bottomMargin down to the bottom edge, and the
        // mean sits halfway. With a height of 800 px and a bottomMargin of 160 px, baselineY is
        // 160 + 320 = 480.
        baselineY = (int) (bottomMargin + (viewHeight - bottomMargin) / 2.0f);

        if (dataPoints != null && dataPoints.size() > 0) {
            double sum = 0;
            // Min and max start from the first value. The loop also sums values for the mean, and
            // afterwards focus is reset to the last point on every layout.
            double min = dataPoints.get(0).second;
            double max = dataPoints.get(0).second;

            // Find maximum and minimum value
            for (Pair<Double, Double> p : dataPoints) {
                sum += p.second;
                if (p.second < min) {
                    min = p.second;
                }
                if (p.second > max) {
                    max = p.second;
                }
            }

            // Focus on current data by default
            focusIndex = dataPoints.size() - 1;

            // Calculate mean value
            meanValue = sum / dataPoints.size();

            // Set max/min value
            maxValue = max;
            minValue = min;

            // The vertical scaling of data points
            // Only make area within (viewHeight-bottomMargin) pixels
            // Scale again if the values don't fill up half of the chart.
            yScale = (viewHeight - bottomMargin) / (this.maxX - this.minX);
            double willFillHalf = (viewHeight - bottomMargin) / 2.0;
            double used = (maxValue - minValue) * yScale;
            if (used < willFillHalf && used != 0) {
                yScale = willFillHalf / used * yScale;
            }

            // Values relative to the mean value
            scaledPoints = new ArrayList<Pair<Double, Double>>(dataPoints.size());

            // Scale all data points
            for (Pair<Double, Double> p : dataPoints) {
                // Offsets are taken from the mean, so the mean lands on baselineY and larger
                // values get a smaller pixel y.
                Pair<Double, Double> pp = new Pair<Double, Double>(p.first, (p.second - meanValue) * yScale);
                scaledPoints.add(pp);
                NdLog.debug("Debug", "onChartInitialization(): x= " + p.first);
            }
        }

        if (scaledPoints != null) {
            pixelPoints = new ArrayList<Pair<Float, Float>>(scaledPoints.size());
            hitRects = new ArrayList<Rect>(scaledPoints.size());
            if (scaledPoints.size() > 1) {
                double x0 = scaledPoints.get(0).first;
                double x1 = scaledPoints.get(scaledPoints.size() - 1).first;
                // Puts the first point at leftMargin and the last at viewWidth - rightMargin. With
                // viewWidth 720 px, margins of 70 and 46 px and x from 0 to 10, one step is 60.4
                // px.
                unitWidth = (viewWidth - (leftMargin + rightMargin)) / (x1 - x0);
                NdLog.debug("Debug", "Unit width:" + unitWidth + " / " + viewWidth + " / " + x0 + "," + x1);
            } else {
                // With a single point, the step is half the plot width, so its touch strip still
                // has a size.
                unitWidth = (viewWidth - (leftMargin + rightMargin)) / 2.0f;
            }
            // Shifting by half a step makes each strip reach from half a step left of its point to
            // half a step right.
            int shift = (int) (leftMargin - (unitWidth / 2.0f));
            for (int i = 0; i < scaledPoints.size(); i++) {
                // The x offset is truncated to an int, so points sit on whole steps from the first
                // x and any fraction is dropped.
                int x = (int) (scaledPoints.get(i).first - scaledPoints.get(0).first);
                double y = baselineY - scaledPoints.get(i).second;

                double px;
                if (i == 0) {
                    px = leftMargin;
                } else {
                    px = leftMargin + x * unitWidth;
                }
                pixelPoints.add(new Pair<Float, Float>((float) px, (float) y));

                // Create rect for hit testing
                {
                    Rect rect = new Rect();
                    // Example: with shift (int)(70 - 30.2) = 39 and unitWidth 60.4, the point at
                    // step 2 is drawn at 190.8 px and its strip spans 159 to 220. The first strip
                    // is clamped so it never starts left of 0.
                    rect.left =
                            (int) ((shift + x * unitWidth) > 0 ?
                                    (shift + x * unitWidth) : 0);
                    rect.top = 0;
                    // Uses the same expression as the next strip's left edge, so neighbouring
                    // strips meet without a gap.
                    rect.right = (int) (shift + (x + 1) * unitWidth);
                    rect.bottom = viewHeight;
                    NdLog.debug("Debug", "onChartInitialization():" +
                            rect.left + "," + rect.top + "," + rect.right + "," + rect.bottom);
                    hitRects.add(rect);
                }
            }
        }

    }

    private Paint gradientPaint = new Paint();

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Both buffers are recreated at the new size; onDraw repaints them in full, so nothing
        // needs carrying over.
        bufferBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bufferBitmap.eraseColor(Color.TRANSPARENT);
        bufferCanvas = new Canvas(bufferBitmap);

        overlayBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        overlayBitmap.eraseColor(Color.TRANSPARENT);
        overlayCanvas = new Canvas(overlayBitmap);

        // The fade runs from opaque white at the top to transparent at viewHeight, the height
        // recorded in onMeasure.
        gradientShader = new LinearGradient(0, 0, 0, viewHeight, 0xFFFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP);
        gradientPaint.setShader(gradientShader);

        // Pixel positions depend on the new size, so the points are laid out again here.
        layoutPoints();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec sizes are taken whatever the measure mode. super.onMeasure then sets the
        // measured size again, while these fields keep the spec sizes used for layout and drawing.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(viewWidth, viewHeight);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Both buffers are wiped on every draw, so each frame is built from scratch.
        bufferCanvas.drawPaint(clearPaint);
        overlayCanvas.drawPaint(clearPaint);

        // Draw the bottom edge
        bufferCanvas.drawLine(0, viewHeight - 1, viewWidth - 1, viewHeight - 1, axisPaint);

        if (scaledPoints != null) {
            Path linePath = new Path();
            Path polygonPath = new Path();

            Pair<Float, Float> endP = null;

            if (pixelPoints != null && pixelPoints.size() > 0) {
                for (int i = 0; i < pixelPoints.size(); i++) {
                    Pair<Float, Float> p = pixelPoints.get(i);
                    // The fill polygon starts on the line at bottomMargin + 3 and drops to the
                    // first point. It follows the points and is closed back up to that line after
                    // the loop, outlining the region between that line and the graph.
                    if (i == 0) {
                        // Draw filled area
                        polygonPath.moveTo(p.first, bottomMargin + 3);
                        polygonPath.lineTo(p.first, p.second);
                        // Draw plot line
                        linePath.moveTo(p.first, p.second);
                    } else {
                        // Draw filled area
                        polygonPath.lineTo(p.first, p.second);
                        // Draw plot line
                        linePath.lineTo(p.first, p.second);
                    }

                    endP = p;
                }

                // endP is set here, because the loop ran at least once.
                polygonPath.lineTo(endP.first, bottomMargin + 3);
                polygonPath.close();

                // Draw max & min dashed lines and horizontal bar chart background
                int maxYPosition = (int) (baselineY - (maxValue - meanValue) * yScale);
                // The same mapping as the point y values, so the guide lines pass exactly through
                // the highest and lowest points.
                int minYPosition = (int) (baselineY - (minValue - meanValue) * yScale);
                fillRect = new RectF(
                        pixelPoints.get(0).first,
                        maxYPosition,
                        pixelPoints.get(pixelPoints.size() - 1).first,
                        viewHeight);
                // Order matters. The gradient is painted from the max row to the bottom, and then
                // the polygon above the graph line is erased from it, leaving the fade only under
                // the line. Drawing them the other way round would leave the fade above the line
                // as well.
                bufferCanvas.drawRect(fillRect, gradientPaint);
                // Draw the polygon for graph area
                bufferCanvas.drawPath(polygonPath, areaPaint);

                {
                    // Draw max & min value label
                    Rect bounds = new Rect();
                    labelPaint.getTextBounds("1", 0, 1, bounds);
                    // Each label sits just above its guide line: the text height is subtracted
                    // from the row and the descent added back. %.0f rounds the value to a whole
                    // number.
                    bufferCanvas.drawText(String.format("%.0f", maxValue),
                            dpToPx(context, 5), maxYPosition - bounds.height() + labelPaint.descent(), labelPaint);
                    bufferCanvas.drawText(String.format("%.0f", minValue),
                            dpToPx(context, 5), minYPosition - bounds.height() + labelPaint.descent(), labelPaint);

                    // Draw the guide lines for max/min value
                    bufferCanvas.drawLine(0, maxYPosition, viewWidth - 1, maxYPosition, guidePaint);
                    bufferCanvas.drawLine(0, minYPosition, viewWidth - 1, minYPosition, guidePaint);
                }

                // Draw the open shape plot line
                bufferCanvas.drawPath(linePath, linePaint);
            }

            // Draw the plot point marker
            bufferCanvas.drawLine(0, bottomMargin, viewWidth - 1, bottomMargin, axisPaint);
            bufferCanvas.drawLine(0, viewHeight - 1, viewWidth - 1, viewHeight - 2, axisPaint);
            // Markers are drawn after the line, so they sit on top of it.
            for (Pair<Float, Float> p : pixelPoints) {
                bufferCanvas.drawBitmap(pointBitmap,
                        p.first - pointHalfWidth,
                        p.second - pointHalfWidth,
                        null);
            }

            // Draw tool bar on top
            if (focusIndex != -1) {
                // The bubble and its vertical line go on the overlay bitmap, which is copied over
                // the chart last.
                float x = pixelPoints.get(focusIndex).first;
                int width = valueBitmap.getWidth();

                // Draw vertical line
                overlayCanvas.drawLine(x,
                        labelOffset + width / 2,
                        x,
                        viewHeight,
                        linePaint);

                // Only the first and last points are clamped to the view's edges; the bubble is
                // otherwise centred on x.
                float left = x;
                // The left-most corner
                if (focusIndex == 0) {
                    // For the first point, the bubble starts at edgePadding if its centred left
                    // edge would be at or past 0.
                    if (x - width / 2 <= 0) {
                        left = edgePadding;
                    } else {
                        left = x - width / 2;
                    }
                } else if (focusIndex == pixelPoints.size() - 1) {
                    // Example: with a 100 px bubble, viewWidth 720 and edgePadding 10, a last
                    // point at x 674 would end at 724, past 710, so left becomes 720 - 110 = 610.
                    if (x + width / 2 > viewWidth - edgePadding) {
                        left = viewWidth - (width + edgePadding);
                    } else {
                        left = x - width / 2;
                    }
                }
                // Other points
                else {
                    // centeredTextBounds returns the bubble's centre x and a vertically centred
                    // baseline, and CENTER alignment then centres the text within the bubble.
                    left = x - width / 2;
                }
                // Draw tool bar
                overlayCanvas.drawBitmap(valueBitmap,
                        left,
                        labelOffset,
                        null);
                // Calculate text position on tool bar
                Rect textArea = centeredTextBounds((int) left,
                        (int) labelOffset,
                        valueBitmap.getWidth(),
                        valueBitmap.getHeight(),
                        valueTextPaint);
                // Draw text on tool bar
                overlayCanvas.drawText(formatValueAt(focusIndex),
                        textArea.left,
                        textArea.top,
                        valueTextPaint);
            }
        } else {
            // Draw the no-data message
            Rect bounds = new Rect();
            labelPaint.getTextBounds("1", 0, 1, bounds);
            // With CENTER alignment on valueTextPaint, viewWidth / 2 centres the message
            // horizontally.
            bufferCanvas.drawText(
                    context.getString(R.string.no_data),
                    viewWidth / 2,
                    viewHeight / 2 + labelPaint.descent(),
                    valueTextPaint);
        }

        // The overlay goes on last, so the bubble covers the chart.
        canvas.drawBitmap(bufferBitmap, 0, 0, bitmapPaint);
        canvas.drawBitmap(overlayBitmap, 0, 0, bitmapPaint);

    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        super.onTouchEvent(ev);
        int action = ev.getAction();
        float x = ev.getX();
        float y = ev.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // Touch strips span the full height, so only x decides the point.
                int hit = indexAt((int) x, (int) y);
                // Only a change of focus notifies the listener and redraws; touching the focused
                // point again does nothing.
                if (hit != -1 && hit != focusIndex) {
                    focusIndex = hit;
                    if (eventListener != null) {
                        eventListener.onFocusChanged(focusIndex);
                    }
                    invalidate();
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                int hit = indexAt((int) x, (int) y);
                if (hit != -1 && hit != focusIndex) {
                    focusIndex = hit;
                    if (eventListener != null) {
                        eventListener.onFocusChanged(focusIndex);
                    }
                    invalidate();
                }
                break;
            }
            default:
                break;
        }
        // Returning true for every event, ACTION_DOWN included, keeps the rest of the gesture's
        // move events coming to this view.
        return true;
    }

    /**
     * @param pointsList Data points
     */
    public void setData(List<Pair<Double, Double>> pointsList,
                        double leftBound, double minX, double topBound, double maxX) {
        // The list is kept as given and is not laid out here, so call refresh or wait for a size
        // change to show it. pointsList must be non-null.
        this.dataPoints = pointsList;
        if (this.dataPoints.size() > 0) {
            focusIndex = this.dataPoints.size() - 1;
        } else {
            focusIndex = -1;
        }
        setRange(leftBound, minX, topBound, maxX);
    }

    public void setFocusIndex(int index) {
        // Bounds are checked against pixelPoints, so a layout must have run first. The listener is
        // not told of this change.
        if (index >= 0 && index < pixelPoints.size()) {
            focusIndex = index;
            invalidate();
        }
    }

    public int getCurrentFocusIndex() {
        return focusIndex;
    }

    public void refresh() {
        layoutPoints();
        // Also moves focus to the last point when there is data, because layoutPoints resets it.
        invalidate();
    }

    private int indexAt(int x, int y) {
        if (hitRects != null) {
            // The focused strip is checked first, so where strips coincide, as with two points
            // truncated to the same x step, the focus stays put.
            if (focusIndex != -1 && hitRects.get(focusIndex).contains(x, y)) {
                // Check if it's the current focused item.
                return focusIndex;
            } else {
                for (int i = 0; i < hitRects.size(); i++) {
                    if (hitRects.get(i).contains(x, y)) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    private String formatValueAt(int index) {
        String value = "0";
        // An out-of-range index gives "0" with no unit.
        if (0 <= index && index < dataPoints.size()) {
            double d = dataPoints.get(index).second;
            BigDecimal bd = new BigDecimal(d);
            // HALF_UP rounds halves away from zero: 21.5 becomes 22 and -2.5 becomes -3, shown
            // with the unit as "22°".
            bd = bd.setScale(0, BigDecimal.ROUND_HALF_UP);
            value = String.format("%d", (int) bd.doubleValue());
            value = value + getUnit();
        }
        return value;
    }

    private String getUnit() {
        return unitSymbol;
    }

    private Rect centeredTextBounds(int x, int y, int width, int height, Paint paint) {
        Rect textArea = new Rect();
        int centerX = width / 2;
        // Places the middle of the glyph box on the bubble's centre. With a 60 px bubble, ascent
        // -28 and descent 8, centerY is 30 - (8 - 28) / 2 = 40.
        int centerY = (int) (height / 2 - (paint.descent() + paint.ascent()) / 2.0f);
        // onDraw reads only left and top.
        textArea.left = x + centerX;
        textArea.top = y + centerY;
        textArea.right = x + centerX * 2;
        textArea.bottom = y + centerY * 2;
        return textArea;
    }

    private float dpToPx(Context context, float dp) {
        // Multiplies by the display density: at density 2, 5 dp gives 10 px.
        float px = context.getResources().getDisplayMetrics().density;
        return px * dp;
    }

}
