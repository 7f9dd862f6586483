package com.quavofen.ndconnect;

import android.view.View;
import android.widget.AdapterView;

class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
    final NotificationCenterActivity activity;

    ItemLongClickListener(NotificationCenterActivity nCA) {
        this.activity = nCA;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // A long press opens the row's swipe menu (the delete item), as a swipe would.
        this.activity.listView.openMenu(position);
        // Returning true consumes the long press, so no normal item click follows it.
        return true;
    }
}
