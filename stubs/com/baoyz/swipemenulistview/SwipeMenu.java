// Stand-in for SwipeMenu of the SwipeMenuListView library (com.baoyz, not served by any registry).
package com.baoyz.swipemenulistview;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** The items shown behind one row, in the order they were added (the index reported on a click). */
public class SwipeMenu {
    private final Context context;
    private final List<SwipeMenuItem> items = new ArrayList<SwipeMenuItem>();
    private int viewType;

    public SwipeMenu(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Items can only be added here; the library's menu also has removeMenuItem.
     */
    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }

    public List<SwipeMenuItem> getMenuItems() {
        return items;
    }

    public SwipeMenuItem getMenuItem(int index) {
        return items.get(index);
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }
}
