package com.quavofen.ndconnect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

import standin.device.DeviceStandIn;

/**
 * Shared steps of the launcher-and-pairing tests: waiting for work that the app runs on
 * background threads (network, UDP discovery) while the main looper is idled, and storing a
 * device the way a finished association stores it.
 */
final class LauncherTestSupport {

	private LauncherTestSupport() {
	}

	/** Idles the main looper until the condition holds; fails after the timeout. */
	static void waitFor(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			// advances the main looper's clock with real time, so delayed posts run too
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	/** Waits until the activity has started another activity and returns that intent. */
	static Intent startedBy(final Activity activity, long timeoutMs) throws Exception {
		waitFor("an activity started by " + activity.getClass().getSimpleName(), timeoutMs,
				() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Stores the stand-in as an associated plug (with the phone's own row), as AssociateSaveTask
	 * does after "associate", and reloads the associated list.
	 */
	static void storePairedDevice(DeviceManager deviceManager, DeviceStandIn device, String role) {
		deviceManager.clearStorage();
		ContentValues values = new ContentValues();
		values.put("uuid", device.uuid());
		values.put("name", device.deviceName());
		values.put("device_type", 7);
		values.put("capability_flag", DeviceStandIn.DEFAULT_CAPABILITY);
		values.put("role", role);
		values.put("auth_token", device.issueToken(NextDriveApplication.appUuid, role));
		deviceManager.insertRecord(values);
		deviceManager.refresh();
	}
}
