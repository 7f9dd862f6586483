/*
 * After this app is updated, re-queues the auto backup scheduler through a wakeful service call
 * and, when Google Play services are usable, restarts GCM registration; updates of other packages
 * are ignored.
 */
package com.quavofen.ndconnect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.quavofen.ndconnect.gcm.RegistrationIntentService;
import com.quavofen.ndconnect.util.NdLog;

public class PackageReplaceReceiver
	extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String intentAction = intent.getAction();
		String packageString = intent.getDataString();

		if (Intent.ACTION_PACKAGE_REPLACED.equals(intentAction)) {
			NdLog.logDebug("PackageReplaceReceiver", "Received " + packageString);
			// The data string has the form "package:" plus the name, so only this app's own update
			// matches.
			if ("package:com.quavofen.ndconnect".equals(packageString)) {
				NdLog.logDebug("PackageReplaceReceiver", "Re-scheduling auto backup");
				startAutoBackupScheduler(context);
				startRegistrationService(context);
			}
		}
	}

	protected void startAutoBackupScheduler(Context context) {
		// sendWakefulWork keeps the device awake until the scheduler service takes the work.
		WakefulIntentService.sendWakefulWork(context, new Intent(context, AutoBackupSchedulerService.class));
	}

	/**
	 * Start Google Cloud Messaging Registration service.
	 *
	 * @param context Context
	 */
	private void startRegistrationService(Context context) {
		// Check device for Play Services APK.
		if (isPlayServicesAvailable(context)) {
			Intent intent = new Intent(context, RegistrationIntentService.class);
			context.startService(intent);
		}
	}

	private boolean isPlayServicesAvailable(Context context) {
		// Any result other than SUCCESS, including an update being required, skips registration
		// without notice.
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
	}
}
