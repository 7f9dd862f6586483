package com.quavofen.ndconnect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import de.greenrobot.event.EventBus;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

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

	/**
	 * The app's singletons outlive a test in the same JVM: stop LAN discovery, take it off the
	 * event bus and forget the plugs the test stored, so the next test starts from the phone alone.
	 */
	static void cleanUp(Context context) {
		CentralServiceDiscovery discovery = CentralServiceDiscovery.getInstance(context);
		discovery.stopDiscovery();
		if (EventBus.getDefault().isRegistered(discovery)) {
			discovery.unregister();
		}
		DeviceManager deviceManager = DeviceManager.getInstance(context);
		for (AssociatedClass stored : deviceManager.getDevices()) {
			if (stored.device.isPlug()) {
				deviceManager.removeDevice(stored.device.uuid);
			}
		}
		deviceManager.refresh();
	}

	/** The phone is on the given Wi-Fi (the network the stand-ins are reached on). */
	static void phoneOnWifi(Context context, String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setNetworkId(1);
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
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
		storePairedDevice(deviceManager, device, role, DeviceStandIn.DEFAULT_CAPABILITY);
	}

	/** The same, for a plug announcing the given capability flags. */
	static void storePairedDevice(DeviceManager deviceManager, DeviceStandIn device, String role, long capability) {
		deviceManager.clearStorage();
		ContentValues values = new ContentValues();
		values.put("uuid", device.uuid());
		values.put("name", device.deviceName());
		values.put("device_type", 7);
		values.put("capability_flag", capability);
		values.put("role", role);
		values.put("auth_token", device.issueToken(NextDriveApplication.appUuid, role));
		deviceManager.insertRecord(values);
		deviceManager.refresh();
	}
}
