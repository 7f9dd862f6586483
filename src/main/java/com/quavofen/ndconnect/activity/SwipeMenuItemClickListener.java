/*
 * Turns a tap on a row's swipe menu item into an action on that row, chosen by the menu's view
 * type and the item's index. Delete gets the position wrapped in a one-element list, rename gets
 * the bare position, and the open-in item passes the position to owner.setColumnCount.
 */
package com.quavofen.ndconnect.activity;

import android.util.Log;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import java.util.ArrayList;

/**
 * The index values must match the order StorageSwipeMenuCreator adds items for the same menu.getViewType()
 * value.
 */
class SwipeMenuItemClickListener implements SwipeMenuListView.OnMenuItemClickListener {
    final StorageBrowserFragment owner;

    SwipeMenuItemClickListener(StorageBrowserFragment storageBrowserFragment) {
        this.owner = storageBrowserFragment;
    }

    @Override
    public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
        Log.d("StorageFragment", "onMenuItemClick position:" + position + " menu:" + menu.getViewType() + " index:" + index);
        ArrayList arrayList = new ArrayList();
        arrayList.add(Integer.valueOf(position));
        // Type 1: index 0 deletes and 1 renames. Type 2 adds index 2, and type 3 has only index 0.
        // An index with no case does nothing.
        if (menu.getViewType() == 1) {
            switch (index) {
                case 0:
                    StorageBrowserFragment.deleteFiles(this.owner, arrayList);
                    break;
                case 1:
                    StorageBrowserFragment.showRenameDialog(this.owner, position);
                    break;
            }
        } else if (menu.getViewType() == 2) {
            switch (index) {
                case 0:
                    StorageBrowserFragment.deleteFiles(this.owner, arrayList);
                    break;
                case 1:
                    StorageBrowserFragment.showRenameDialog(this.owner, position);
                    break;
                case 2:
                    this.owner.setColumnCount(position);
                    break;
            }
        } else if (menu.getViewType() == 3) {
            switch (index) {
                case 0:
                    this.owner.setColumnCount(position);
                    break;
            }
        }
        // Returning false lets the swipe list close the open menu after every tap.
        return false;
    }
}
