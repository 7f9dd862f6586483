/*
 * Builds the swipe menu for each list row from its view type. Type 1 gets delete and rename, type
 * 2 gets delete, rename and open-in, type 3 gets open-in only, and any other type gets no items.
 * Each item takes a background color and an icon from resources.
 */
package com.quavofen.ndconnect.activity;

import android.graphics.drawable.ColorDrawable;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.quavofen.ndconnect.R;

/**
 * The order in which items are added fixes the index values SwipeMenuItemClickListener matches for
 * the same menu.getViewType() value.
 */
class StorageSwipeMenuCreator implements SwipeMenuCreator {
    final StorageBrowserFragment owner;

    StorageSwipeMenuCreator(StorageBrowserFragment storageBrowserFragment) {
        this.owner = storageBrowserFragment;
    }

    @Override
    public void create(SwipeMenu menu) {
        // Unlisted view types match no case, leaving the menu empty.
        switch (menu.getViewType()) {
            case 1:
                addDeleteRenameItems(menu);
                break;
            case 2:
                addFolderItems(menu);
                break;
            case 3:
                addOpenInItem(menu);
                break;
        }
    }

    /**
     * Delete sits at index 0 and rename at index 1.
     */
    private void addDeleteRenameItems(SwipeMenu menu) {
        SwipeMenuItem deleteItem = new SwipeMenuItem(this.owner.context);
        // getColorSafe resolves the color through the owner fragment. The type 1 and type 2 menus
        // use the same delete and rename color resources, so changing one resource changes both
        // menus.
        deleteItem.setBackground(new ColorDrawable(this.owner.getColorSafe(R.color.listitem_delete_bg)));
        // Each item passes dpToPx(owner, 48) to setWidth, so the size scales with screen density.
        deleteItem.setWidth(StorageBrowserFragment.dpToPx(this.owner, 48));
        deleteItem.setIcon(R.drawable.ic_delete);
        menu.addMenuItem(deleteItem);
        SwipeMenuItem renameItem = new SwipeMenuItem(this.owner.context);
        renameItem.setBackground(new ColorDrawable(this.owner.getColorSafe(R.color.listitem_rename_bg)));
        renameItem.setWidth(StorageBrowserFragment.dpToPx(this.owner, 48));
        renameItem.setIcon(R.drawable.ic_rename);
        menu.addMenuItem(renameItem);
    }

    /**
     * The same delete and rename items as type 1 sit at indexes 0 and 1, with open-in added at
     * index 2; new item objects are made for each menu.
     */
    private void addFolderItems(SwipeMenu menu) {
        SwipeMenuItem deleteItem = new SwipeMenuItem(this.owner.context);
        deleteItem.setBackground(new ColorDrawable(this.owner.getColorSafe(R.color.listitem_delete_bg)));
        deleteItem.setWidth(StorageBrowserFragment.dpToPx(this.owner, 48));
        deleteItem.setIcon(R.drawable.ic_delete);
        menu.addMenuItem(deleteItem);
        SwipeMenuItem renameItem = new SwipeMenuItem(this.owner.context);
        renameItem.setBackground(new ColorDrawable(this.owner.getColorSafe(R.color.listitem_rename_bg)));
        renameItem.setWidth(StorageBrowserFragment.dpToPx(this.owner, 48));
        renameItem.setIcon(R.drawable.ic_rename);
        menu.addMenuItem(renameItem);
        SwipeMenuItem openInItem = new SwipeMenuItem(this.owner.context);
        openInItem.setBackground(new ColorDrawable(this.owner.getColorSafe(R.color.listitem_openin_bg)));
        openInItem.setWidth(StorageBrowserFragment.dpToPx(this.owner, 48));
        openInItem.setIcon(R.drawable.ic_openin);
        menu.addMenuItem(openInItem);
    }

    /**
     * Open-in is the only item, at index 0.
     */
    private void addOpenInItem(SwipeMenu menu) {
        SwipeMenuItem openInItem = new SwipeMenuItem(this.owner.context);
        openInItem.setBackground(new ColorDrawable(this.owner.getColorSafe(R.color.listitem_openin_bg)));
        openInItem.setWidth(StorageBrowserFragment.dpToPx(this.owner, 48));
        openInItem.setIcon(R.drawable.ic_openin);
        menu.addMenuItem(openInItem);
    }
}
