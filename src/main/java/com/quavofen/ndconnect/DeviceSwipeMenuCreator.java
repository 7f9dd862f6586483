/*
 * Supplies the swipe menu for each DeviceListActivity row. Rows of view type 1 get a single delete
 * item, and every other view type gets an empty menu. That item sits at index 0, which is the
 * index SwipeMenuItemClickListener checks when an item is tapped.
 */
package com.quavofen.ndconnect;

import android.graphics.drawable.ColorDrawable;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;

class DeviceSwipeMenuCreator
  implements SwipeMenuCreator
{
  final DeviceListActivity activity;
  
  DeviceSwipeMenuCreator(DeviceListActivity paramDeviceListActivity)
  {
    this.activity = paramDeviceListActivity;
  }
  
  @Override
  public void create(SwipeMenu paramSwipeMenu)
  {
    switch (paramSwipeMenu.getViewType())
    {
    case 1: 
      buildDeleteItem(paramSwipeMenu);
      break;
    default: 
      break;
    }
  }
  
  private void buildDeleteItem(SwipeMenu paramSwipeMenu)
  {
    SwipeMenuItem localItem = new SwipeMenuItem(this.activity.context);
    localItem.setBackground(new ColorDrawable(this.activity.getResources().getColor(R.color.listitem_delete_bg)));
    // 64 is a dp amount, converted by the activity's dpToPx before it is set as the item width.
    localItem.setWidth(this.activity.dpToPx(64));
    localItem.setIcon(R.drawable.ic_delete);
    paramSwipeMenu.addMenuItem(localItem);
  }
}
