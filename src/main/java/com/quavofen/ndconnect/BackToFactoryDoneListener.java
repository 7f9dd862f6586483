/*
 * Confirm handler for the factory-reset success dialog: it returns result code 98 to the caller
 * and closes the settings screen.
 */
package com.quavofen.ndconnect;

import com.quavofen.ndconnect.util.ConfirmListener;

class BackToFactoryDoneListener implements ConfirmListener {
    final BackToFactoryTask task;

    BackToFactoryDoneListener(BackToFactoryTask backtofactorytask) {
        task = backtofactorytask;
    }

    public void onConfirm() {
        task.activity.setResult(98);
        task.activity.finish();
    }
}
