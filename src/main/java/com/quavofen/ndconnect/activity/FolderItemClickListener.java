/*
 * Item click listener for folder rows that hands every click, with its view, position and id, to
 * the owning fragment's onListItemChanged.
 */
package com.quavofen.ndconnect.activity;

import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

class FolderItemClickListener implements AdapterView.OnItemClickListener {
    final StorageBrowserFragment owner;

    FolderItemClickListener(StorageBrowserFragment storageBrowserFragment) {
        this.owner = storageBrowserFragment;
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        // The cast requires the adapter view to be an AbsListView, such as a ListView or GridView.
        this.owner.onListItemChanged((AbsListView) adapterView, view, i, j);
    }
}
