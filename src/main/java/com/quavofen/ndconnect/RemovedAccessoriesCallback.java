/*
 * Confirm handler for the removed-accessories message from RemovedAccessoriesTask. It walks every
 * gateway entry in the activity's pendingRemovals, not only the one this task added. Each listed
 * accessory is removed by uuid through removeDevice and removeSimpleDevice, and the adapter is
 * refreshed once at the end. pendingRemovals itself is not cleared here.
 */
package com.quavofen.ndconnect;

import com.quavofen.ndconnect.database.Accessory;
import com.quavofen.ndconnect.util.ConfirmListener;
import com.quavofen.ndconnect.util.NdLog;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

class RemovedAccessoriesCallback
  implements ConfirmListener
{
  final RemovedAccessoriesTask task;
  
  RemovedAccessoriesCallback(RemovedAccessoriesTask paramRemovedAccessoriesTask)
  {
    this.task = paramRemovedAccessoriesTask;
  }
  
  @Override
  public void onConfirm()
  {
    Iterator localIterator = this.task.activity.pendingRemovals.entrySet().iterator();
    while (localIterator.hasNext()) {
      for (Accessory localAccessory : (List<Accessory>)((Map.Entry)localIterator.next()).getValue())
      {
        NdLog.logDebug("DeviceListActivity", "remove: " + localAccessory.uuid);
        this.task.activity.deviceManager.removeDevice(localAccessory.uuid);
        this.task.activity.deviceManager.removeSimpleDevice(localAccessory.uuid);
      }
    }
    this.task.activity.refreshAdapter();
  }
}
