/*
 * Helpers shared by the launcher tests. waitFor is the only way they wait: it advances the main
 * looper by the real time that has passed and polls a condition, so both background threads and
 * delayed main-thread posts get to run. cleanUp and the Plugs rule undo what a test left in the
 * app's singletons, DeviceManager and CentralServiceDiscovery, and stop the plugs it started.
 * storePairedDevice writes a plug row into DeviceManager with a token that the plug itself issued
 * for NextDriveApplication.appUuid.
 */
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

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.device.DeviceStandIn;

/**
 * Shared steps of the launcher-and-pairing tests: waiting for work that the app runs on
 * background threads (network, UDP discovery) while the main looper is idled, and storing a
 * device the way a finished association stores it.
 */
public final class LauncherTestSupport {

	private LauncherTestSupport() {
	}

	/** Idles the main looper until the condition holds; fails after the timeout. */
	public static void waitFor(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		long last = System.currentTimeMillis();
		while (true) {
			// advances the main looper's clock with real time, so delayed posts run too, also
			// on a machine where one pass takes longer than its sleep
			long now = System.currentTimeMillis();
			// For example, the first pass sees about 0 ms and idles the minimum of 50 ms; if a
			// later pass took 300 ms, the next one idles 300 ms.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(50, now - last)));
			last = now;
			if (condition.call()) {
				return;
			}
			// The deadline is checked only after the condition, so every call checks the condition
			// at least once, even with a zero timeout; the sleep gives background threads time
			// between passes.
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
	public static void cleanUp(Context context) {
		stopDiscovery(context);
		DeviceManager deviceManager = DeviceManager.getInstance(context);
		// Only plug rows are removed, so the phone's own row stays; refresh then reloads the list.
		for (AssociatedClass stored : deviceManager.getDevices()) {
			if (stored.device.isPlug()) {
				deviceManager.removeDevice(stored.device.uuid);
			}
		}
		deviceManager.refresh();
	}

	/** Stops LAN discovery and takes it off the event bus (the screens register it in onResume). */
	public static void stopDiscovery(Context context) {
		CentralServiceDiscovery discovery = CentralServiceDiscovery.getInstance(context);
		discovery.stopDiscovery();
		// Unregisters only when discovery is registered, so a screen that never resumed leaves
		// nothing to undo.
		if (EventBus.getDefault().isRegistered(discovery)) {
			discovery.unregister();
		}
	}

	/** The plug stand-ins a test starts; after it the app forgets them and they stop. */
	public static final class Plugs extends ExternalResource {
		/**
		 * Every plug this rule started, each stopped in after().
		 */
		private final List<DeviceStandIn> started = new ArrayList<DeviceStandIn>();

		public DeviceStandIn start(String adminPassword) throws Exception {
			// Each plug gets its own temporary directory.
			DeviceStandIn plug = DeviceStandIn.start(Files.createTempDirectory("lp-plug").toFile(), adminPassword);
			started.add(plug);
			return plug;
		}

		/** A plug the phone already paired as admin (not announcing until asked), with the capability flags. */
		public DeviceStandIn paired(long capability) throws Exception {
			DeviceStandIn plug = start("adminpass1");
			plug.setAnnouncing(false);
			plug.setCapability(capability);
			storePairedDevice(DeviceManager.getInstance(RuntimeEnvironment.getApplication()), plug, "admin", capability);
			return plug;
		}

		@Override
		protected void after() {
			// The app forgets the stored plugs first, then each started plug is stopped.
			cleanUp(RuntimeEnvironment.getApplication());
			for (DeviceStandIn plug : started) {
				plug.stop();
			}
		}
	}

	/** The phone is on the given Wi-Fi (the network the stand-ins are reached on). */
	static void phoneOnWifi(Context context, String ssid) {
		// Sets both WifiManager's connection info and ConnectivityManager's active network, so the
		// phone reads as joined to ssid through either service; network id 1 and COMPLETED mark
		// the SSID as actually joined.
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
		// peek leaves the intent in place during the wait and getNextStartedActivity then consumes
		// it, so a second call waits for a later start.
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

	/** The same, for a plug announcing the given capability flags; returns the stored token. */
	public static String storePairedDevice(DeviceManager deviceManager, DeviceStandIn device, String role, long capability) {
		deviceManager.clearStorage();
		ContentValues values = new ContentValues();
		values.put("uuid", device.uuid());
		values.put("name", device.deviceName());
		values.put("device_type", 7);
		values.put("capability_flag", capability);
		values.put("role", role);
		// The token is issued by the plug for this app's uuid and role, and it is returned so a
		// caller can use the same credentials.
		String token = device.issueToken(NextDriveApplication.appUuid, role);
		values.put("auth_token", token);
		deviceManager.addOrUpdateNextDrive(values);
		deviceManager.refresh();
		return token;
	}
}
