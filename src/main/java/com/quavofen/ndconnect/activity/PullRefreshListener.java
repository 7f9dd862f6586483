package com.quavofen.ndconnect.activity;

import android.support.v4.widget.bd;

/**
 * Does the same as RefreshListener; both just call owner.reload().
 */
class PullRefreshListener implements bd {
    final StorageBrowserFragment owner;

    PullRefreshListener(StorageBrowserFragment storageBrowserFragment) {
        this.owner = storageBrowserFragment;
    }

    @Override // android.support.v4.widget.bd
    public void a() {
        this.owner.reload();
    }
}
