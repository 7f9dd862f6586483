/*
 * Confirmation callback that finishes the FileListActivity it was built with once the user
 * confirms, and holds no other state.
 */
package com.quavofen.ndconnect.activity;

import com.quavofen.ndconnect.util.ConfirmListener;

class ActivityFinisher implements ConfirmListener {
    final FileListActivity activity;

    ActivityFinisher(FileListActivity fileListActivity) {
        this.activity = fileListActivity;
    }

    @Override // com.quavofen.ndconnect.util.ConfirmListener
    public void onConfirm() {
        this.activity.finish();
    }
}
