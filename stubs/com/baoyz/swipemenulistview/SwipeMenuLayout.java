// Stand-in for the row view of the SwipeMenuListView library (com.baoyz, not served by any registry).
package com.baoyz.swipemenulistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

/**
 * One row of a SwipeMenuListView: the adapter's own view, with the menu buttons laid out just past
 * its right edge. Opening the menu scrolls the row left by the menu's width.
 */
public class SwipeMenuLayout extends ViewGroup {
    private final View contentView;
    private final SwipeMenu menu;
    private final LinearLayout menuView;
    private int position;

    SwipeMenuLayout(final SwipeMenuListView list, View contentView, SwipeMenu menu) {
        super(list.getContext());
        this.contentView = contentView;
        this.menu = menu;
        addView(contentView);
        menuView = new LinearLayout(getContext());
        menuView.setOrientation(LinearLayout.HORIZONTAL);
        List<SwipeMenuItem> items = menu.getMenuItems();
        for (int i = 0; i < items.size(); i++) {
            SwipeMenuItem item = items.get(i);
            // Each button shows only the item's icon; in the library a button also shows the
            // item's title.
            ImageView button = new ImageView(getContext());
            button.setBackground(item.getBackground());
            button.setImageDrawable(item.getIcon());
            button.setScaleType(ImageView.ScaleType.CENTER);
            final int index = i;
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    list.onMenuItemClick(SwipeMenuLayout.this, index);
                }
            });
            menuView.addView(button, new LinearLayout.LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
        }
        addView(menuView);
    }

    public View getContentView() {
        return contentView;
    }

    /** The container of the menu buttons; button i reports index i. */
    public ViewGroup getMenuView() {
        return menuView;
    }

    public SwipeMenu getMenu() {
        return menu;
    }

    public int getPosition() {
        return position;
    }

    void setPosition(int position) {
        this.position = position;
    }

    int getMenuWidth() {
        int width = 0;
        for (SwipeMenuItem item : menu.getMenuItems()) {
            width += item.getWidth();
        }
        return width;
    }

    /** Shows the menu up to the given width in pixels (0 = closed, menu width = fully open). */
    void setOffset(float offset) {
        // Jumps to the offset at once; the library's row moves there with a scroller animation.
        scrollTo((int) Math.max(0, Math.min(offset, getMenuWidth())), 0);
    }

    void open() {
        setOffset(getMenuWidth());
    }

    void close() {
        setOffset(0);
    }

    public boolean isOpen() {
        return getMenuWidth() > 0 && getScrollX() == getMenuWidth();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        LayoutParams lp = contentView.getLayoutParams();
        int childHeightSpec = lp != null && lp.height >= 0
                ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY) : heightMeasureSpec;
        contentView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), childHeightSpec);
        int height = contentView.getMeasuredHeight();
        menuView.measure(MeasureSpec.makeMeasureSpec(getMenuWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        contentView.layout(0, 0, width, height);
        menuView.layout(width, 0, width + menuView.getMeasuredWidth(), height);
    }
}
