/*
 * Handles taps on swipe-menu items in DeviceListActivity. For menus of view type 1 or 2, item
 * index 0 opens a yes/no confirmation that names the tapped DeviceItem. Type 1 confirmations go to
 * DeleteConfirmCallback and type 2 confirmations to DeviceRemoveListener, each given the row
 * position. Other view types and indexes do nothing.
 */
package com.quavofen.ndconnect;

import android.util.Log;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.quavofen.ndconnect.util.DialogUtils;

class SwipeMenuItemClickListener
  implements SwipeMenuListView.OnMenuItemClickListener
{
  final DeviceListActivity activity;
  
  SwipeMenuItemClickListener(DeviceListActivity paramDeviceListActivity)
  {
    this.activity = paramDeviceListActivity;
  }
  
  @Override
  public boolean onMenuItemClick(int paramInt1, SwipeMenu paramSwipeMenu, int paramInt2)
  {
    Log.d("DeviceListActivity", "onMenuItemClick position:" + paramInt1 + " menu:" + paramSwipeMenu.getViewType() + " index:" + paramInt2);
    if (paramSwipeMenu.getViewType() == 1)
    {
      switch (paramInt2)
      {
      case 0: 
        {
          // The extra warning line is added only when accessoryManager holds at least one device
          // for this item's address; otherwise an empty string follows the newline.
          String localExtra = this.activity.accessoryManager.getDevicesByType(((DeviceItem)this.activity.items.get(paramInt1)).address).size() > 0 ? this.activity.getString(R.string.remove_plug_n_pixi) : "";
          DialogUtils.showConfirm(this.activity.context, "", String.format(this.activity.getString(R.string.delete_device_msg), new Object[] { ((DeviceItem)this.activity.items.get(paramInt1)).name }) + "\n" + localExtra, this.activity.getString(R.string.yes), this.activity.getString(R.string.no), new DeleteConfirmCallback(this, paramInt1));
          break;
        }
      default: 
        break;
      }
    }
    else if (paramSwipeMenu.getViewType() == 2)
    {
      switch (paramInt2)
      {
      case 0: 
        DialogUtils.showConfirm(this.activity.context, "", String.format(this.activity.getString(R.string.delete_device_msg), new Object[] { ((DeviceItem)this.activity.items.get(paramInt1)).name }), this.activity.getString(R.string.yes), this.activity.getString(R.string.no), new DeviceRemoveListener(this, paramInt1));
        break;
      default: 
        break;
      }
    }
    // Returning false lets the swipe list close the open menu after the tap.
    return false;
  }
}
