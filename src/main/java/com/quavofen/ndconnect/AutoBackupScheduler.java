package com.quavofen.ndconnect;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import com.quavofen.ndconnect.util.NdLog;

/**
 * Sets one alarm for the earliest auto backup time among associated devices with "auto_cbu" set.
 * All devices due at that same moment go into the same alarm.
 */
public class AutoBackupScheduler
{
    private Context context;
    private DeviceManager settings;

    public AutoBackupScheduler(Context ctx)
    {
        this.context = ctx;
        this.settings = DeviceManager.getInstance(context);
        // scheduleNextBackup iterates associatedList, so it must be loaded before that is called.
        if (DeviceManager.associatedList.isEmpty())
            settings.refresh(); // make sure settings has loaded
    }

    /**
     * Sets an alarm to fire at the specified time, replacing any pre-existing alarm.
     */
    private void scheduleAlarm(List<String> uuids, Date date)
    {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = buildPendingIntent(uuids);
        manager.set(AlarmManager.RTC_WAKEUP, date.getTime(), pendingIntent);
        NdLog.logInfo("AutoCBUScheduler", "Next auto contacts backup scheduled at " + date);
    }

    /**
     * Builds an Intent requesting the auto contacts backup scheduled action for the specified devices.
     */
    private PendingIntent buildPendingIntent(List<String> uuids)
    {
        // The fixed action and request code -100 mean each new alarm replaces the pending one
        // instead of adding another. The receiver is named, as implicit broadcasts no longer
        // reach manifest receivers.
        Intent intent = new Intent(context, ScheduledAlarmReceiver.class).setAction("com.quavofen.ndconnect.SCHEDULED_CBU");
        Bundle bundle = new Bundle();
        // The cast requires an ArrayList, which scheduleNextBackup always passes.
        bundle.putStringArrayList("uuids", (ArrayList<String>) uuids);
        intent.putExtras(bundle);
        // Flag : FLAG_CANCEL_CURRENT (avoid duplicate pending intent)
        return PendingIntent.getBroadcast(this.context, -100, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Returns a Date corresponding to the next occurrence of the specified time.
     */
    private Date nextOccurrence(int hourOfDay, int minute, long baseTimeMillis)
    {
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(baseTimeMillis);
        next.set(Calendar.HOUR_OF_DAY, hourOfDay);
        next.set(Calendar.MINUTE, minute);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // A time already past today moves to tomorrow, while an exactly equal time stays today.
        // Example: base 14:30 and setting 0900 give tomorrow 09:00. Uses the default time zone.
        if (next.getTimeInMillis() < baseTimeMillis)
            next.add(Calendar.DATE, 1);  // add one day
        return next.getTime();
    }

    /**
     * Checks if the setting "auto_cbu" of the device is set.
     */
    private boolean isAutoEnabled(String uuid)
    {
        return (this.settings.getIntValue(uuid, "auto_cbu") != 0);
    }

    /**
     * Returns the setting "auto_cbu_time" of the device.
     */
    private int getScheduledTime(String uuid)
    {
        // Stored as an HHMM integer, e.g. 2130 is 21:30.
        return this.settings.getIntValue(uuid, "auto_cbu_time");
    }

    /**
     * Returns the hour of setting "auto_cbu_time" of the device.
     */
    private int getScheduledHour(String uuid)
    {
        return getScheduledTime(uuid) / 100;
    }

    /**
     * Returns the minute of setting "auto_cbu_time" of the device.
     */
    private int getScheduledMinute(String uuid)
    {
        int time = getScheduledTime(uuid);
        // Equal to time % 100 for non-negative values, e.g. 2130 gives 30.
        return time - (time / 100) * 100;
    }

    /**
     * Schedules next auto backup alarm for one or more devices.
     */
    public void scheduleNextBackup()
    {
        // One base time for all devices, so equal settings produce equal Dates and share one
        // alarm.
        long baseTimeMillis = System.currentTimeMillis();
        Date scheduledFor = null;
        List<String> uuids = new ArrayList<String>();
        
        /**
         * To schedule alarm for auto backup, we need to find out the earliest time.
         */
        for (AssociatedClass ac : DeviceManager.associatedList)
        {
            String uuid = ac.device.uuid;
            if (uuid == null)
                continue;
            if (isAutoEnabled(uuid))
            {
                Date next = nextOccurrence(getScheduledHour(uuid), getScheduledMinute(uuid), baseTimeMillis);
                if (scheduledFor == null)
                {
                    uuids.add(uuid);
                    scheduledFor = next;
                }
                else if (next.getTime() < scheduledFor.getTime())
                {
                    uuids.clear();
                    uuids.add(uuid);
                    scheduledFor = next;
                }
                else if (next.getTime() == scheduledFor.getTime())  // Same Date, simply add to uuid
                {
                    uuids.add(uuid);
                }
            }
        }

        // With no enabled device no alarm is set, and any earlier alarm is left as it was.
        if (uuids.size() > 0 && scheduledFor != null)
            scheduleAlarm(uuids, scheduledFor);
    }
}
