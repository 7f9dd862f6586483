/*
 * Handles a tap on a row's swipe menu item by asking the user, in a yes/no dialog, to confirm
 * deleting that notification; the prompt quotes the event's message taken from the activity's
 * notification list at the same position.
 */
package com.quavofen.ndconnect;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.quavofen.ndconnect.database.EventItem;
import com.quavofen.ndconnect.util.DialogUtils;
import com.quavofen.ndconnect.util.NdLog;

class NotificationMenuListener implements SwipeMenuListView.OnMenuItemClickListener {
    final NotificationCenterActivity activity;

    NotificationMenuListener(NotificationCenterActivity nCA) {
        this.activity = nCA;
    }

    @Override
    public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
        NdLog.logDebug("NotificationCenter", "onMenuItemClick position:" + position + " menu:" + menu.getViewType() + " index:" + index);
        // The deletion itself happens in the confirm callback, which keeps the row position.
        DialogUtils.showDualChoiceDialog(this.activity.context, "", String.format(this.activity.getString(R.string.delete_notification_msg), new Object[]{((EventItem) this.activity.notifications.get(position)).message}), this.activity.getString(R.string.yes), this.activity.getString(R.string.no), new NotificationDeleteConfirmCallback(this, position));
        return false;
    }
}
