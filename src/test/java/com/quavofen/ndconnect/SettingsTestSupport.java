/*
 * Shared setup for the settings tests. Plug makes a new temporary folder per test, starts a
 * DeviceStandIn on it and stops it afterwards. pairedDeviceIndex first writes the association
 * through DeviceManager, then restarts CentralServiceDiscovery and polls until the stored entry
 * reports the device reachable on the LAN. Only then do the sub-page, dialog and wait helpers work
 * on an entry the app can reach. The order matters: the discovery check reads the list index that
 * pairedIndex returns.
 */
package com.quavofen.ndconnect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import de.greenrobot.event.EventBus;

import standin.device.DeviceStandIn;

/**
 * Shared steps of the settings tests: the device stand-in as a paired plug found by the app's own
 * LAN discovery, the extras the settings main page hands its sub-pages, and waiting for work the
 * app runs off the main thread.
 */
public final class SettingsTestSupport {

	/**
	 * Only static helpers; no instances.
	 */
	private SettingsTestSupport() {
	}

	/** The device stand-in of one test: a plug (admin password "adminpass1") on a new folder, stopped after it. */
	static final class Plug extends ExternalResource {
		/**
		 * Null until start runs; after() checks it so a test that never pairs does not fail in
		 * teardown.
		 */
		DeviceStandIn device;
		File root;

		/**
		 * Each call makes a fresh folder and device and overwrites both fields, so only the last
		 * started device is stopped by after().
		 */
		DeviceStandIn start() throws IOException {
			root = Files.createTempDirectory("set-plug").toFile();
			device = DeviceStandIn.start(root, "adminpass1");
			return device;
		}

		/** Starts the plug, paired in this role and found on the LAN; returns its list index. */
		int pair(String role) throws Exception {
			// Always uses the Robolectric application as the context.
			return pairedDeviceIndex(RuntimeEnvironment.getApplication(), start(), role);
		}

		@Override
		protected void after() {
			if (device != null) {
				device.stop();
			}
		}
	}

	/** Idles the main looper until the condition holds; fails after the timeout. */
	static void waitFor(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
		// Delegates to LauncherTestSupport.waitFor, so settings and launcher tests poll the same
		// way.
		LauncherTestSupport.waitFor(what, timeoutMs, condition);
	}

	/**
	 * Stores the stand-in as an associated plug (as a finished association does), lets the app's
	 * discovery find it on the LAN and returns its index in DeviceManager.associatedList.
	 */
	static int pairedDeviceIndex(Context context, final DeviceStandIn device, String role) throws Exception {
		// Stored first, so the poll below can read the entry at this index.
		final int index = pairedIndex(context, device, role);
		CentralServiceDiscovery discovery = CentralServiceDiscovery.getInstance(context);
		// Unregistered first if an earlier test left it registered, so register() starts from a
		// clean state.
		if (EventBus.getDefault().isRegistered(discovery)) {
			discovery.unregister();
		}
		discovery.register();
		discovery.stopDiscovery();
		// Android frees the port when stopDiscovery closes the socket; the JVM only once the
		// listener's thread has left receive(), and a listener started before that can't bind. A
		// screen left resumed may hold the port for good; its listener reports to the same monitor.
		for (long until = System.currentTimeMillis() + 2000; System.currentTimeMillis() < until;) {
			try {
				// Succeeds only while nothing holds the port, and closes at once so the discovery
				// listener can bind it.
				new DatagramSocket(54321).close();
				break;
			} catch (SocketException taken) {
				Thread.sleep(20);
			}
		}
		discovery.startDiscovery();
		// Announces on every poll, because an announcement sent before the listener was bound
		// would be lost.
		waitFor("the device on the LAN", 10000, () -> {
			device.announce();
			return DeviceManager.associatedList.get(index).device.isLocalReachable();
		});
		// Stopped once the device is found, so the socket is free again for the next pairing.
		discovery.unregister();
		discovery.stopDiscovery();
		return index;
	}

	/** Stores the stand-in as an associated plug, as a finished association does; returns its index. */
	public static int pairedIndex(Context context, DeviceStandIn device, String role) {
		DeviceManager deviceManager = DeviceManager.getInstance(context);
		deviceManager.clearStorage();
		ContentValues values = new ContentValues();
		values.put("uuid", device.uuid());
		values.put("name", device.deviceName());
		values.put("device_type", 7);
		values.put("capability_flag", DeviceStandIn.DEFAULT_CAPABILITY);
		values.put("role", role);
		// The device issues the token for the app's uuid and this role, so the plug accepts the
		// app's later requests in that role.
		values.put("auth_token", device.issueToken(NextDriveApplication.appUuid, role));
		deviceManager.addOrUpdateNextDrive(values);
		// refresh rebuilds DeviceManager.associatedList, which indexOfDevice and all callers read
		// by index.
		deviceManager.refresh();
		return deviceManager.indexOfDevice(device.uuid());
	}

	/** A device sub-page, opened and shown as SettingsMainActivity opens it (storage, ip, port[, target]). */
	static <T extends Activity> ActivityController<T> subPage(Class<T> page, int index, String target) {
		Context context = RuntimeEnvironment.getApplication();
		AssociatedClass entry = DeviceManager.associatedList.get(index);
		Bundle bundle = new Bundle();
		bundle.putParcelable("storage", entry.device);
		bundle.putString("ip", entry.device.ip);
		bundle.putString("port", String.valueOf(entry.device.port));
		if (target != null) {
			bundle.putString("target", target);
		}
		return Robolectric.buildActivity(page, new Intent(context, page).putExtras(bundle)).setup();
	}

	/** Presses the dialog's button (BUTTON_POSITIVE/NEGATIVE) and runs its handler. */
	static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// The click posts its handler to the main looper; idling runs it before returning.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for an alert dialog with this message and returns it. */
	static AlertDialog dialog(final String message, long timeoutMs) throws Exception {
		try {
			waitFor("the dialog \"" + message + "\"", timeoutMs, () -> {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
			});
		} catch (AssertionError e) {
			AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
			throw new AssertionError(e.getMessage() + "; last dialog: " + (last == null ? null : shadowOf(last).getMessage()));
		}
		// Returns the latest dialog, which the condition has just matched.
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
