/*
 * Runs when the user confirms or cancels deleting one notification row, working on the list and
 * store of the NotificationCenterActivity reached through the menu listener.
 */
package com.quavofen.ndconnect;

import com.quavofen.ndconnect.database.EventItem;
import com.quavofen.ndconnect.util.DualChoiceListener;

class NotificationDeleteConfirmCallback implements DualChoiceListener {
    final NotificationMenuListener outer;
    /**
     * The row position when the dialog was opened; the shared list must not change before the user
     * answers, or another row is deleted.
     */
    private final int position;

    NotificationDeleteConfirmCallback(NotificationMenuListener nML, int i) {
        this.outer = nML;
        this.position = i;
    }

    @Override
    public void onPositive() {
        // Delete from the store first, because the id is read from the list entry that the next
        // line removes.
        this.outer.activity.eventStore.deleteNotificationById(Long.valueOf(((EventItem) this.outer.activity.notifications.get(this.position)).id));
        // Removing by int position removes that row from the shared list, which is then redrawn,
        // and shows the empty text if it was the last row.
        this.outer.activity.notifications.remove(this.position);
        this.outer.activity.refreshList();
    }

    @Override
    public void onNegative() {
    }
}
