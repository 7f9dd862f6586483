/*
 * Checks two device commands against the Plug rule's DeviceStandIn. Back to factory goes through
 * SettingsBTFActivity: a wrong admin password fails, and the right one clears the device's
 * password and drops it from DeviceManager. Ejection goes through EjectService, started directly,
 * first with the device on the LAN and then with it reachable only through a CloudStandIn. The
 * work finishes on other threads, so each step waits on the device's state, a dialog or the
 * service's stopped flag.
 */
package com.quavofen.ndconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import com.quavofen.cloudclient.CloudClientManager;

import standin.cloud.CloudStandIn;
import standin.device.DeviceStandIn;

/**
 * Back to factory settings (General → ll_back_to_factory) and ejecting the disc (the home
 * screen's eject button starts EjectService with the page index).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFactoryEjectTest {

	@Rule
	public final SettingsTestSupport.Plug plug = new SettingsTestSupport.Plug();

	@Test
	public void backToFactory() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		int index = plug.pair("admin");
		DeviceStandIn device = plug.device;

		SettingsBTFActivity page = SettingsTestSupport.subPage(SettingsBTFActivity.class, index, null).get();
		EditText password = (EditText) page.findViewById(R.id.edittext_admin_password);

		// a wrong admin password leaves the device as it is
		password.setText("wrongpass9");
		page.findViewById(R.id.textview_done).performClick();
		// dialog waits up to 10 s for an AlertDialog with this message; pressing its positive
		// button dismisses it before the next try.
		SettingsTestSupport.press(SettingsTestSupport.dialog(app.getString(R.string.back_to_factory_failed), 10000),
				AlertDialog.BUTTON_POSITIVE);
		// The device still holds its original admin password after the refused request.
		assertEquals("adminpass1", device.adminPassword());

		password.setText("adminpass1");
		page.findViewById(R.id.textview_done).performClick();
		AlertDialog done = SettingsTestSupport.dialog(app.getString(R.string.back_to_factory_success), 10000);
		// Both null and empty count as cleared.
		assertTrue(device.adminPassword() == null || device.adminPassword().isEmpty());
		// The app has also removed the device from its list, so indexOfDevice gives -1.
		assertEquals(-1, DeviceManager.getInstance(app).indexOfDevice(device.uuid()));
		SettingsTestSupport.press(done, AlertDialog.BUTTON_POSITIVE);
		// Confirming the success dialog leaves result code 98 on the page.
		assertEquals(98, shadowOf(page).getResultCode());
	}

	@Test
	public void ejectDisc() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		int index = plug.pair("admin");
		DeviceStandIn device = plug.device;
		// The device starts with a disc in, so the later check can only pass through the eject.
		assertTrue(device.discInserted());

		// As LauncherActivity.startEjectService starts it.
		Intent intent = new Intent(app, EjectService.class).putExtra("index", index);
		// Created and started by hand; the eject completes after startCommand returns, hence the
		// waits.
		EjectService service = Robolectric.buildService(EjectService.class, intent).create().startCommand(0, 1).get();
		SettingsTestSupport.waitFor("the disc ejected", 10000, () -> !device.discInserted());
		// Beyond ejecting, the service must stop itself once done.
		SettingsTestSupport.waitFor("the service stopped", 5000, () -> shadowOf(service).isStoppedBySelf());
		assertFalse(device.discInserted());
	}

	@Test
	public void ejectDiscThroughCloud() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Only starts the device; pairedIndex below stores it as paired without it ever
		// announcing.
		DeviceStandIn device = plug.start();
		device.setAnnouncing(false); // away from home: known to the cloud only
		int index = SettingsTestSupport.pairedIndex(app, device, "admin");
		CloudStandIn cloud = CloudStandIn.start(CloudClientManager.getInstance(app).getSignalingDNS());
		// The cloud holds the device's discovery packet, the app's only route to it here.
		cloud.announce(device.discoveryPacket());
		try {
			Intent intent = new Intent(app, EjectService.class).putExtra("index", index);
			ServiceController<EjectService> service = Robolectric.buildService(EjectService.class, intent).create().startCommand(0, 1);
			// the system ends a service once it stops itself; the tunnel must outlive the request
			SettingsTestSupport.waitFor("the service stopped", 30000, () -> shadowOf(service.get()).isStoppedBySelf());
			// Destroyed only after the service has stopped itself, and the disc must be out by
			// then.
			service.destroy();
			assertFalse(device.discInserted());
		} finally {
			// In finally, so a failed wait does not leave the cloud server running for later
			// tests.
			cloud.stop();
		}
	}
}
