/*
 * Handles item clicks from the motion activity's delete popup menu. The delete-all item opens the
 * event list fragment's delete-all dialog, and the bookmark item calls that fragment's
 * updateSelectedBookmarks. Each item does this only when the activity's eventListFragment is not
 * null.
 */
package com.quavofen.ndconnect.pixi;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.quavofen.ndconnect.R;

final class DeleteMenuItemListener implements PopupMenu.OnMenuItemClickListener {
    final PixiMotionActivity activity;

    DeleteMenuItemListener(PixiMotionActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_delete_all:
                if (activity.eventListFragment != null) {
                    activity.eventListFragment.showDeleteAllDialog();
                }
                break;
            case R.id.item_delete_all_bookmark:
                if (activity.eventListFragment != null) {
                    activity.eventListFragment.updateSelectedBookmarks();
                }
                break;
        }
        // Returns true for every item, including ids matched by neither case, so each click counts
        // as handled.
        return true;
    }
}
