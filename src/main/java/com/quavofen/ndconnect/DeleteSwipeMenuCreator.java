package com.quavofen.ndconnect;

import android.graphics.drawable.ColorDrawable;

import com.baoyz.swipemenulistview.c;
import com.baoyz.swipemenulistview.d;

/**
 * Adds the delete item to the swipe menus of the notification list.
 */
class DeleteSwipeMenuCreator implements c
{
	final NotificationCenterActivity activity;
	
	DeleteSwipeMenuCreator(NotificationCenterActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void a(com.baoyz.swipemenulistview.a_2 menu)
	{
		switch (menu.c())
		{
			// Only menus whose c() returns 1 get the delete item; all others stay empty.
			case 1:
				addDeleteMenuItem(menu);
				break;
		}
	}

	private void addDeleteMenuItem(com.baoyz.swipemenulistview.a_2 menu)
	{
		d deleteItem = new d(activity.context);
		deleteItem.a(new ColorDrawable(activity.getResources().getColor(R.color.listitem_delete_bg)));
		// The width is 64 dp converted to pixels for the screen density.
		deleteItem.b(activity.dp2px(64));
		deleteItem.a(R.drawable.ic_delete);
		menu.a(deleteItem);
	}

}
