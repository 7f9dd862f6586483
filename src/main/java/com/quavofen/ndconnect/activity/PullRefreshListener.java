/*
 * Swipe-to-refresh callback that reloads the owner fragment's listing each time the user pulls the
 * list down.
 */
package com.quavofen.ndconnect.activity;

import android.support.v4.widget.SwipeRefreshLayout;

class PullRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    final StorageBrowserFragment owner;

    PullRefreshListener(StorageBrowserFragment storageBrowserFragment) {
        this.owner = storageBrowserFragment;
    }

    @Override
    public void onRefresh() {
        this.owner.reload();
    }
}
