/*
 * Runnable that calls refreshNotifications on the given NotificationCenterActivity, on whatever
 * thread or handler runs it.
 */
package com.quavofen.ndconnect;

class NotificationRefreshTask implements Runnable
{
	final NotificationCenterActivity activity;

	NotificationRefreshTask(NotificationCenterActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		activity.refreshNotifications();
	}
}
