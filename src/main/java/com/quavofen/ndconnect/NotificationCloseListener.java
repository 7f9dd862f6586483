/*
 * Click handler that closes the NotificationCenterActivity it was built with, by calling finish on
 * it whatever view was clicked.
 */
package com.quavofen.ndconnect;

import android.view.View;

class NotificationCloseListener implements View.OnClickListener
{
	final NotificationCenterActivity activity;
	
	NotificationCloseListener(NotificationCenterActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View v)
	{
		activity.finish();
	}

}
