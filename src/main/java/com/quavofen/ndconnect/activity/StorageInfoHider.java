/*
 * Runnable posted from FileListFragment.setStorageInfoText that hides the storage info panel
 * without delay, then marks it invisible.
 */
package com.quavofen.ndconnect.activity;

import android.view.View;

class StorageInfoHider implements Runnable{
    final FileListFragment fragment;

    StorageInfoHider(FileListFragment fragmentToHide) {
        fragment = fragmentToHide;
    }
    
    @Override
    public void run() {
        fragment.hideStorageInfo(0L);
        // INVISIBLE is the state setStorageInfoText checks before showing the panel again.
        fragment.storageInfo.setVisibility(View.INVISIBLE);
                
    }  
 }
