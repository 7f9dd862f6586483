package com.quavofen.ndconnect.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.pixi.EventsListener;
import com.quavofen.ndconnect.pixi.ThermoEventData;

import java.util.Calendar;

public class NotificationHelper {
	
	/**
	 * Random start, then incremented per call, so each notification gets a new id and never
	 * replaces an earlier one.
	 */
	private static int notificationId = (int) (Math.random() * 1000000);
	private static long lastNotifyTime = 0;
	
	/**
	 * Showing a notification. The sound is only played if the previous
	 * notification was shown at least one second ago.
	 */
	public static void showNotification(Context context, long timestamp, String message, String shortMsg, Intent intent) {
		
		String title = message;
		String content = shortMsg;
		
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		
		String tmp = Calendar.getInstance().getTime().toString();
				
		long now = System.currentTimeMillis();
		// Sound is muted when the previous call was under a second ago. The time is updated even
		// when muted, so a steady burst with sub-second gaps stays silent after the first.
		boolean allowSound = (now  - lastNotifyTime < 1000) ? false : true;
		lastNotifyTime = now;
		
		String ticker = title + " " + content;
		
		// FLAG_ONE_SHOT lets this pending intent be sent only once.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
		
		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
		mBuilder.setAutoCancel(true).setContentTitle(title).setContentIntent(pendingIntent).
		setContentText(content).setAutoCancel(true).setTicker(ticker).setWhen(now).
		setSmallIcon(R.drawable.ic_notification);

		if (allowSound) {
			mBuilder.setSound(alarmSound);
		}
			
		Notification notification = mBuilder.build();
		
		notificationManager.notify(notificationId, notification);
		notificationId++;
	}
	
	/**
	 * Clear unread message count from preference
	 */
	public static void clearUnreadCount(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// apply() updates memory at once and writes to disk asynchronously.
		settings.edit().putInt("notification_count_unread", 0).apply();
	}
	
	/**
	 * Get an unique id for next Nextdrive message
	 */
	public static synchronized long nextMessageId(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		long id = settings.getLong("notification_nextdrive_msg_id", 0);
		++id;
		settings.edit().putLong("notification_nextdrive_msg_id", id).apply();
		return id;
	}
	
	/**
	 * Returns a handler for message type "ff01" with sub-type "10" or "11", otherwise null.
	 */
	public static EventsListener createHandler(String msgType, String msgSubType){
		// Matching ignores case, and a null type or sub-type gives null.
		if("ff01".equalsIgnoreCase(msgType) && ("11".equalsIgnoreCase(msgSubType)
																	   || "10".equalsIgnoreCase(msgSubType))) {
			return new ThermoEventData();
		} else {
			return null;
		}
	}
}
