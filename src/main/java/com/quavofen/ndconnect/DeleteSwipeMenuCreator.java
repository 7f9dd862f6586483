package com.quavofen.ndconnect;

import android.graphics.drawable.ColorDrawable;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;

/**
 * Adds the delete item to the swipe menus of the notification list.
 */
class DeleteSwipeMenuCreator implements SwipeMenuCreator
{
	final NotificationCenterActivity activity;
	
	DeleteSwipeMenuCreator(NotificationCenterActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void create(SwipeMenu menu)
	{
		switch (menu.getViewType())
		{
			// NotificationAdapter gives every row view type 0, and those rows get the delete item.
			case 0:
				addDeleteMenuItem(menu);
				break;
		}
	}

	private void addDeleteMenuItem(SwipeMenu menu)
	{
		SwipeMenuItem deleteItem = new SwipeMenuItem(activity.context);
		deleteItem.setBackground(new ColorDrawable(activity.getResources().getColor(R.color.listitem_delete_bg)));
		// The width is 64 dp converted to pixels for the screen density.
		deleteItem.setWidth(activity.dp2px(64));
		deleteItem.setIcon(R.drawable.ic_delete);
		menu.addMenuItem(deleteItem);
	}

}
