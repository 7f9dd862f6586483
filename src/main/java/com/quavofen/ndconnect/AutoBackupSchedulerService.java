/*
 * Wakeful intent service whose work, for each delivered intent, is to build an AutoBackupScheduler
 * and ask it to schedule the next backup; creation and destruction are trace-logged.
 */
package com.quavofen.ndconnect;

import android.content.Intent;
import android.os.IBinder;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.quavofen.ndconnect.util.LogTrace;

public class AutoBackupSchedulerService extends WakefulIntentService {
	
	public AutoBackupSchedulerService() {
		super("AutoBackupSchedulerService");
	}

	@Override
	public void onCreate() {
		LogTrace.logTraceDetail("onCreate()");
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		LogTrace.logTraceDetail("onDestroy()");
		super.onDestroy();
	}
	
	@Override
	protected void doWakefulWork(Intent aIntent) {
		
		AutoBackupScheduler autoSyncService = new AutoBackupScheduler(this);
		autoSyncService.scheduleNextBackup();
		
		return;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service is only started.
		return null;
	}

}
