package com.quavofen.ndconnect.activity;

import android.util.Log;

import com.baoyz.swipemenulistview.i;
import com.quavofen.ndconnect.util.LogTrace;

/**
 * a disables activeRefresh and b re-enables it. The two must stay paired, or refresh stays off
 * after a swipe.
 */
class SwipeStateListener implements i {
    final StorageBrowserFragment owner;

    SwipeStateListener(StorageBrowserFragment storageBrowserFragment) {
        this.owner = storageBrowserFragment;
    }

    @Override // com.baoyz.swipemenulistview.i
    public void a(int position) {
        LogTrace.logTrace();
        Log.d("StorageFragment", "onSwipeStart position:" + position);
        this.owner.activeRefresh.setEnabled(false);
    }

    @Override // com.baoyz.swipemenulistview.i
    public void b(int position) {
        LogTrace.logTrace();
        Log.d("StorageFragment", "onSwipeEnd position:" + position);
        this.owner.activeRefresh.setEnabled(true);
    }
}
