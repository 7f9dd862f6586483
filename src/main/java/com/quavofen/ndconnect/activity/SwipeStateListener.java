package com.quavofen.ndconnect.activity;

import android.util.Log;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.quavofen.ndconnect.util.LogTrace;

/**
 * onSwipeStart disables activeRefresh and onSwipeEnd re-enables it. The two must stay paired, or refresh stays off
 * after a swipe.
 */
class SwipeStateListener implements SwipeMenuListView.OnSwipeListener {
    final StorageBrowserFragment owner;

    SwipeStateListener(StorageBrowserFragment storageBrowserFragment) {
        this.owner = storageBrowserFragment;
    }

    @Override
    public void onSwipeStart(int position) {
        LogTrace.logTrace();
        Log.d("StorageFragment", "onSwipeStart position:" + position);
        this.owner.activeRefresh.setEnabled(false);
    }

    @Override
    public void onSwipeEnd(int position) {
        LogTrace.logTrace();
        Log.d("StorageFragment", "onSwipeEnd position:" + position);
        this.owner.activeRefresh.setEnabled(true);
    }
}
