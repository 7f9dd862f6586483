package com.quavofen.ndconnect.activity;

import android.graphics.drawable.ColorDrawable;

import com.baoyz.swipemenulistview.a_2;
import com.baoyz.swipemenulistview.c;
import com.baoyz.swipemenulistview.d;
import com.quavofen.ndconnect.R;

/**
 * The order in which items are added fixes the index values SwipeMenuItemClickListener matches for
 * the same menu.c() value.
 */
class StorageSwipeMenuCreator implements c {
    final StorageBrowserFragment owner;

    StorageSwipeMenuCreator(StorageBrowserFragment storageBrowserFragment) {
        this.owner = storageBrowserFragment;
    }

    @Override // com.baoyz.swipemenulistview.c
    public void a(a_2 menu) {
        // For 1: index 0 is delete and 1 is rename. For 2: the same, plus 2 for open-in. For 3:
        // only index 0, open-in. Any other value adds no items.
        switch (menu.c()) {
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

    private void addDeleteRenameItems(a_2 menu) {
        d deleteItem = new d(this.owner.context);
        deleteItem.a(new ColorDrawable(this.owner.getColorSafe(R.color.listitem_delete_bg)));
        // Each item passes dpToPx(owner, 48) to b, so the size scales with screen density.
        deleteItem.b(StorageBrowserFragment.dpToPx(this.owner, 48));
        deleteItem.a(R.drawable.ic_delete);
        menu.a(deleteItem);
        d renameItem = new d(this.owner.context);
        renameItem.a(new ColorDrawable(this.owner.getColorSafe(R.color.listitem_rename_bg)));
        renameItem.b(StorageBrowserFragment.dpToPx(this.owner, 48));
        renameItem.a(R.drawable.ic_rename);
        menu.a(renameItem);
    }

    private void addFolderItems(a_2 menu) {
        d deleteItem = new d(this.owner.context);
        deleteItem.a(new ColorDrawable(this.owner.getColorSafe(R.color.listitem_delete_bg)));
        deleteItem.b(StorageBrowserFragment.dpToPx(this.owner, 48));
        deleteItem.a(R.drawable.ic_delete);
        menu.a(deleteItem);
        d renameItem = new d(this.owner.context);
        renameItem.a(new ColorDrawable(this.owner.getColorSafe(R.color.listitem_rename_bg)));
        renameItem.b(StorageBrowserFragment.dpToPx(this.owner, 48));
        renameItem.a(R.drawable.ic_rename);
        menu.a(renameItem);
        d openInItem = new d(this.owner.context);
        openInItem.a(new ColorDrawable(this.owner.getColorSafe(R.color.listitem_openin_bg)));
        openInItem.b(StorageBrowserFragment.dpToPx(this.owner, 48));
        openInItem.a(R.drawable.ic_openin);
        menu.a(openInItem);
    }

    private void addOpenInItem(a_2 menu) {
        d openInItem = new d(this.owner.context);
        openInItem.a(new ColorDrawable(this.owner.getColorSafe(R.color.listitem_openin_bg)));
        openInItem.b(StorageBrowserFragment.dpToPx(this.owner, 48));
        openInItem.a(R.drawable.ic_openin);
        menu.a(openInItem);
    }
}
