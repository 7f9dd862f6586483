package com.quavofen.ndconnect.activity;

import android.support.v4.widget.bd;

/**
 * a() only reloads the current listing.
 */
class RefreshListener implements bd {
    final StorageBrowserFragment owner;

    RefreshListener(StorageBrowserFragment storageBrowserFragment) {
        this.owner = storageBrowserFragment;
    }

    @Override // android.support.v4.widget.bd
    public void a() {
        this.owner.reload();
    }
}
