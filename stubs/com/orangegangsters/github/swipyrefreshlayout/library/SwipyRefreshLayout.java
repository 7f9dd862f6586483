// Stand-in for SwipyRefreshLayout of the SwipyRefreshLayout library (not served by any registry).
package com.orangegangsters.github.swipyrefreshlayout.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ProgressBar;

/**
 * Holds one scrolling view. Pulling it down while it shows its first item, or up while it shows
 * its last, further than the trigger distance starts a refresh from that edge: the spinner shows
 * at that edge and the listener is told the direction. setRefreshing(false) hides the spinner.
 */
public class SwipyRefreshLayout extends ViewGroup {

    public interface OnRefreshListener {
        void onRefresh(SwipyRefreshLayoutDirection direction);
    }

    private static final int TRIGGER_DP = 64;

    private OnRefreshListener listener;
    private final ProgressBar spinner;
    private final int touchSlop;
    private final float triggerDistance;
    private boolean refreshing;
    private SwipyRefreshLayoutDirection direction = SwipyRefreshLayoutDirection.TOP;
    private float downY;
    private SwipyRefreshLayoutDirection pulling;

    public SwipyRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        triggerDistance = TRIGGER_DP * context.getResources().getDisplayMetrics().density;
        // A plain indeterminate bar set at one edge, not the library's circle that follows the
        // finger during the pull.
        spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        spinner.setVisibility(View.GONE);
        addView(spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        spinner.setVisibility(refreshing ? View.VISIBLE : View.GONE);
        spinner.bringToFront();
        requestLayout();
    }

    private View getTarget() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != spinner) {
                return getChildAt(i);
            }
        }
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return track(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        SwipyRefreshLayoutDirection pulled = pulling;
        float distance = pulled == SwipyRefreshLayoutDirection.BOTTOM ? downY - ev.getY() : ev.getY() - downY;
        boolean enabled = isEnabled() && !refreshing;
        track(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && pulled != null && distance > triggerDistance) {
            direction = pulled;
            setRefreshing(true);
            if (listener != null) {
                listener.onRefresh(pulled);
            }
        }
        return enabled;
    }

    /** Follows a gesture; true while it is a pull from an edge that the target view can't scroll past. */
    private boolean track(MotionEvent ev) {
        if (!isEnabled() || refreshing || getTarget() == null) {
            pulling = null;
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pulling = null;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                // Pulls from both edges are always taken here, whereas the library's setDirection
                // can limit them to one.
                if (pulling == null && dy > touchSlop && !getTarget().canScrollVertically(-1)) {
                    pulling = SwipyRefreshLayoutDirection.TOP;
                } else if (pulling == null && dy < -touchSlop && !getTarget().canScrollVertically(1)) {
                    pulling = SwipyRefreshLayoutDirection.BOTTOM;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pulling = null;
                break;
        }
        return pulling != null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        View target = getTarget();
        if (target != null) {
            target.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        spinner.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        View target = getTarget();
        if (target != null) {
            target.layout(0, 0, width, height);
        }
        int left = (width - spinner.getMeasuredWidth()) / 2;
        int top = direction == SwipyRefreshLayoutDirection.TOP ? 0 : height - spinner.getMeasuredHeight();
        spinner.layout(left, top, left + spinner.getMeasuredWidth(), top + spinner.getMeasuredHeight());
    }
}
