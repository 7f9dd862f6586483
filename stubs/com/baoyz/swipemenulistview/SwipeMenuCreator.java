// Stand-in for SwipeMenuCreator of the SwipeMenuListView library (com.baoyz, not served by any registry).
package com.baoyz.swipemenulistview;

/** Fills the menu of a new row; the menu's view type is the adapter's item view type of that row. */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
