/*
 * Observer that, when the observed adapter data changes, runs the owner's onFileSystemChanged step
 * and then notifies its listener, in that order.
 */
package com.quavofen.ndconnect.activity;

import android.database.DataSetObserver;

class ListDataObserver extends DataSetObserver {
    final StorageBrowserFragment owner;

    ListDataObserver(StorageBrowserFragment storageBrowserFragment) {
        this.owner = storageBrowserFragment;
    }

    @Override // android.database.DataSetObserver
    public void onChanged() {
        StorageBrowserFragment.onFileSystemChanged(this.owner);
        this.owner.notifyListenerChanged();
    }
}
