package com.quavofen.ndconnect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quavofen.ndconnect.util.ConnectivityUtil;
import com.quavofen.ndconnect.util.NdLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Only the SCHEDULED_CBU action with extras starts a backup. Every other broadcast is just logged.
 */
public class ScheduledAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		NdLog.logInfo("ScheduledAlarmReceiver", "Received "+ intent.getAction());
		if("com.quavofen.ndconnect.SCHEDULED_CBU".equals(intent.getAction())){
			Bundle extras = intent.getExtras();
			if (extras != null) {
				startCbuService(context, extras.getStringArrayList("uuids"));
			}
			// The alarm fires once; the following day's alarm is set now, whether or not this run
			// could start.
			new AutoBackupScheduler(context).scheduleNextBackup();
		}
	}

	private void startCbuService(Context context, List<String> uuids) {
		if(ConnectivityUtil.isConnected(context)){
			Intent intent = new Intent(context,CBUService.class);
			Bundle extras = new Bundle();
			extras.putStringArrayList("uuids", (ArrayList<String>) uuids);
			// auto=true marks a scheduled run, while SettingsCBUActivity passes false. With no
			// network the run is skipped with a log entry until the next scheduled time.
			extras.putBoolean("auto", true);
			intent.putExtras(extras);
			context.startService(intent);
		}else{
			NdLog.logWarn("ScheduledAlarmReceiver","No network connection, skip this backup...");
		}
	}
}
