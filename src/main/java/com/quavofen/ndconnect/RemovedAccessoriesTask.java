/*
 * Compares the accessories that the activity's accessoryManager holds for one gateway with those
 * the gateway just reported in a DeviceAddedEvent. Stored entries missing from the report are
 * saved in pendingRemovals under the gateway uid and listed by name in a message, and confirming
 * that message hands the removal to RemovedAccessoriesCallback. When nothing is missing, the
 * gateway's pending entry is dropped and the adapter refreshed.
 */
package com.quavofen.ndconnect;

import com.quavofen.ndconnect.database.Accessory;
import com.quavofen.ndconnect.mqttclient.DeviceAddedEvent;
import com.quavofen.ndconnect.util.DialogUtils;

import java.util.ArrayList;
import java.util.List;

class RemovedAccessoriesTask
  implements Runnable
{
  final DeviceListActivity activity;
  private final DeviceAddedEvent pendingRemoval;
  
  RemovedAccessoriesTask(DeviceListActivity paramDeviceListActivity, DeviceAddedEvent paramDeviceAddedEvent)
  {
    this.activity = paramDeviceListActivity;
    this.pendingRemoval = paramDeviceAddedEvent;
  }
  
  @Override
  public void run()
  {
    // The uuid of the gateway that reported its accessories.
    String localAddress = this.pendingRemoval.gatewayUid;
    // Copied into a new list, so the removals below change only this copy and not the list that
    // getDevicesByType returned.
    List<Accessory> localList = new ArrayList<Accessory>(this.activity.accessoryManager.getDevicesByType(localAddress));
    // Keep only the stored accessories that the device no longer reports
    for (AccessorySpec localReported : this.pendingRemoval.accessories) {
      for (Accessory localAccessory : localList) {
        if (localAccessory.uuid.equals(localReported.uuid))
        {
          // Breaking right after remove leaves the inner loop before its iterator advances, which
          // avoids a ConcurrentModificationException. Only the first match per reported uuid is
          // removed. For example, stored A, B and C with B reported leave A and C.
          localList.remove(localAccessory);
          break;
        }
      }
    }
    if (localList.size() > 0)
    {
      this.activity.pendingRemovals.put(localAddress, localList);
      StringBuilder localBuilder = new StringBuilder(64);
      for (Accessory localAccessory : localList)
      {
        localBuilder.append(localAccessory.name);
        localBuilder.append("\n");
      }
      StringBuilder localMessage = localBuilder.append("\n\n").append(this.activity.getString(R.string.home_accessories_removed_msg));
      DialogUtils.showMessage(this.activity.context, "", localMessage.toString(), new RemovedAccessoriesCallback(this));
      return;
    }
    this.activity.pendingRemovals.remove(localAddress);
    this.activity.refreshAdapter();
  }
}
