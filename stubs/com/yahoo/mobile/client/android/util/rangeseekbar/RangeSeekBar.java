// Stand-in for the Yahoo RangeSeekBar (with the app's two-method change listener; not served by any registry).
package com.yahoo.mobile.client.android.util.rangeseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that select a range inside [absoluteMinValue, absoluteMaxValue] (layout
 * attributes of the app namespace, integers unless written with a decimal point; 0 and 100 when
 * absent). Dragging a thumb moves the nearer end of the range; the listener hears each change
 * while dragging when notifyWhileDragging is set, and the final pair when the finger lifts.
 */
public class RangeSeekBar<T extends Number> extends View {

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);

        void onStopTrackingTouch(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    private final double absoluteMin;
    private final double absoluteMax;
    private final boolean integral;
    private double selectedMin;
    private double selectedMax;
    private boolean notifyWhileDragging;
    private OnRangeSeekBarChangeListener<T> listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private boolean draggingMin;
    private boolean dragging;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        String min = attribute(attrs, "absoluteMinValue");
        String max = attribute(attrs, "absoluteMaxValue");
        integral = (min == null || !min.contains(".")) && (max == null || !max.contains("."));
        absoluteMin = min == null ? 0 : Double.parseDouble(min);
        absoluteMax = max == null ? 100 : Double.parseDouble(max);
        selectedMin = absoluteMin;
        selectedMax = absoluteMax;
        thumbRadius = 12 * context.getResources().getDisplayMetrics().density;
        setFocusable(true);
    }

    /** A layout attribute by name, whatever namespace aapt gave the app's attributes. */
    private static String attribute(AttributeSet attrs, String name) {
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            if (name.equals(attrs.getAttributeName(i))) {
                return attrs.getAttributeValue(i);
            }
        }
        return null;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    public void setNotifyWhileDragging(boolean notifyWhileDragging) {
        this.notifyWhileDragging = notifyWhileDragging;
    }

    public void setSelectedMinValue(T value) {
        // Only the absolute bounds apply here, so the minimum can end up above the selected
        // maximum; the Yahoo bar also caps the minimum at the current maximum.
        selectedMin = clamp(value.doubleValue());
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        // The maximum is likewise not held at or above the selected minimum here, as it is in the
        // Yahoo bar.
        selectedMax = clamp(value.doubleValue());
        invalidate();
    }

    public T getSelectedMinValue() {
        return toValue(selectedMin);
    }

    public T getSelectedMaxValue() {
        return toValue(selectedMax);
    }

    private double clamp(double value) {
        return Math.max(absoluteMin, Math.min(absoluteMax, value));
    }

    @SuppressWarnings("unchecked")
    private T toValue(double value) {
        return (T) (integral ? (Number) Integer.valueOf((int) Math.round(value)) : (Number) Double.valueOf(value));
    }

    private float toX(double value) {
        float width = getWidth() - 2 * thumbRadius;
        return (float) (thumbRadius + (value - absoluteMin) / (absoluteMax - absoluteMin) * width);
    }

    private double fromX(float x) {
        float width = getWidth() - 2 * thumbRadius;
        double fraction = width <= 0 ? 0 : (x - thumbRadius) / width;
        double value = clamp(absoluteMin + fraction * (absoluteMax - absoluteMin));
        return integral ? Math.round(value) : value;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                // Any touch picks the nearer thumb and jumps it to the finger, whereas the Yahoo
                // bar starts a drag only when the touch lands on a thumb.
                draggingMin = Math.abs(event.getX() - toX(selectedMin)) <= Math.abs(event.getX() - toX(selectedMax))
                        && !(selectedMin == selectedMax && event.getX() > toX(selectedMax));
                setPressed(true);
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                moveThumb(event.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    moveThumb(event.getX());
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    setPressed(false);
                    moveThumb(event.getX());
                    if (listener != null) {
                        // With notifyWhileDragging set, lifting the finger sends no final value
                        // change here, while the Yahoo bar reports the pair whenever the finger
                        // lifts.
                        if (!notifyWhileDragging) {
                            listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
                        }
                        listener.onStopTrackingTouch(this, getSelectedMinValue(), getSelectedMaxValue());
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                setPressed(false);
                break;
        }
        return true;
    }

    private void moveThumb(float x) {
        double value = fromX(x);
        double before = draggingMin ? selectedMin : selectedMax;
        if (draggingMin) {
            selectedMin = Math.min(value, selectedMax);
        } else {
            selectedMax = Math.max(value, selectedMin);
        }
        invalidate();
        if (notifyWhileDragging && listener != null && before != (draggingMin ? selectedMin : selectedMax)) {
            listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (thumbRadius * 2) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setStrokeWidth(thumbRadius / 3);
        paint.setColor(Color.GRAY);
        canvas.drawLine(thumbRadius, y, getWidth() - thumbRadius, y, paint);
        paint.setColor(isEnabled() ? Color.rgb(0x33, 0xb5, 0xe5) : Color.GRAY);
        canvas.drawLine(toX(selectedMin), y, toX(selectedMax), y, paint);
        // Thumbs are plain filled circles here, not the thumb images the Yahoo bar draws.
        canvas.drawCircle(toX(selectedMin), y, thumbRadius, paint);
        canvas.drawCircle(toX(selectedMax), y, thumbRadius, paint);
    }
}
