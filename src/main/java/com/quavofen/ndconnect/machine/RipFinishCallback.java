/*
 * A confirm listener that, on confirm, opens the image viewer of the storage browser fragment it
 * was built with; it holds no other logic.
 */
package com.quavofen.ndconnect.machine;

import com.quavofen.ndconnect.activity.StorageBrowserFragment;
import com.quavofen.ndconnect.util.ConfirmListener;

class RipFinishCallback implements ConfirmListener {
  final TransferMachine item;
  private final StorageBrowserFragment activity;
  
  RipFinishCallback(TransferMachine item, StorageBrowserFragment activity) {
    this.item = item;
    this.activity = activity;
  }

  @Override
  public void onConfirm() {
    activity.openImageViewer();
  }

}
