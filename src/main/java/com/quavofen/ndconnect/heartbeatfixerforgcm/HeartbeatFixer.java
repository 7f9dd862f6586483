package com.quavofen.ndconnect.heartbeatfixerforgcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Keeps the push (GCM) connection alive behind routers that drop idle connections: an alarm asks
 * the Play services connection for a heartbeat every few minutes instead of its default interval.
 */
public final class HeartbeatFixer {

    static final String GTALK_HEARTBEAT = "com.google.android.intent.action.GTALK_HEARTBEAT";
    static final String MCS_HEARTBEAT = "com.google.android.intent.action.MCS_HEARTBEAT";
    static final long INTERVAL = 5 * 60 * 1000L;

    private HeartbeatFixer() {
    }

    /**
     * Sets the heartbeat alarms; an alarm already set stays as it is unless reset is true.
     */
    public static void apply(Context context, boolean reset) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (String action : new String[] { GTALK_HEARTBEAT, MCS_HEARTBEAT }) {
            Intent intent = new Intent(action);
            PendingIntent existing = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
            if (existing != null && !reset) {
                continue;
            }
            if (existing != null) {
                alarmManager.cancel(existing);
            }
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + INTERVAL, INTERVAL, pi);
        }
    }
}
