/*
 * Binds a StorageBrowserFragment to a SwipeRefreshLayout's refresh gesture, holding only a
 * reference to that fragment and no other state.
 */
package com.quavofen.ndconnect.activity;

import android.support.v4.widget.SwipeRefreshLayout;

/**
 * onRefresh() only reloads the current listing.
 */
class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    final StorageBrowserFragment owner;

    RefreshListener(StorageBrowserFragment storageBrowserFragment) {
        this.owner = storageBrowserFragment;
    }

    @Override
    public void onRefresh() {
        this.owner.reload();
    }
}
