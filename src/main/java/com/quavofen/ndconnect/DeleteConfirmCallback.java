/*
 * Yes/No handler for the delete-device confirmation built by SwipeMenuItemClickListener. On Yes it
 * takes the DeviceItem address at the stored list position and calls removeDevice, disconnect and
 * removeSimpleDevice on the activity's deviceManager, then refreshes the adapter. No does nothing.
 */
package com.quavofen.ndconnect;

import com.quavofen.ndconnect.util.DualChoiceListener;

class DeleteConfirmCallback
  implements DualChoiceListener
{
  final SwipeMenuItemClickListener listener;
  private final int position;
  
  DeleteConfirmCallback(SwipeMenuItemClickListener paramSwipeMenuItemClickListener, int paramInt)
  {
    this.listener = paramSwipeMenuItemClickListener;
    this.position = paramInt;
  }
  
  @Override
  public void onNegative() {}
  
  @Override
  public void onPositive()
  {
    // The position is read again at confirm time, so items must not change while the dialog
    // is open.
    this.listener.activity.deviceManager.removeDevice(((DeviceItem)this.listener.activity.items.get(this.position)).address);
    this.listener.activity.deviceManager.disconnect(((DeviceItem)this.listener.activity.items.get(this.position)).address);
    this.listener.activity.deviceManager.removeSimpleDevice(((DeviceItem)this.listener.activity.items.get(this.position)).address);
    // The refresh runs last, after all three calls have read items at the same position.
    this.listener.activity.refreshAdapter();
  }
}
