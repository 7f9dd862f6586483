package com.quavofen.ndconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Switch;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.device.DeviceStandIn;

/**
 * The device settings page (home screen → settings, extra "index") with guest sharing and the
 * hidden developer row, the developer page it then opens (debug switch) and the Wi-Fi page
 * (hiding the device's network name).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsMainTest {

	private DeviceStandIn device;

	@After
	public void tearDown() {
		if (device != null) {
			device.stop();
		}
	}

	@Test
	public void guestSharingAndDeveloperRow() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		device = DeviceStandIn.start(Files.createTempDirectory("set-main").toFile(), "adminpass1");
		int index = SettingsTestSupport.pairedDeviceIndex(app, device, "admin");

		// As LauncherActivity.openSettings opens it.
		Intent open = new Intent(app, SettingsMainActivity.class).putExtra("index", index);
		final SettingsMainActivity page = Robolectric.buildActivity(SettingsMainActivity.class, open).setup().get();
		SettingsTestSupport.waitFor("the device's sharing value", 10000, () -> page.shareSwitch.isEnabled());
		assertFalse(page.shareSwitch.isChecked());

		// first time on: saved on the device, then the guest password prompt
		page.shareSwitch.setChecked(true);
		AlertDialog prompt = SettingsTestSupport.dialog(app.getString(R.string.set_guest_password), 10000);
		assertTrue(device.guestAccess());
		SettingsTestSupport.press(prompt, AlertDialog.BUTTON_NEGATIVE);

		// seven taps on the icon unlock the developer row, which stays unlocked
		View devRow = page.findViewById(R.id.ll_dev);
		assertEquals(View.GONE, devRow.getVisibility());
		for (int i = 0; i < 7; i++) {
			page.findViewById(R.id.imageview_dev).performClick();
		}
		assertEquals(View.VISIBLE, devRow.getVisibility());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("dev", false));
	}

	@Test
	public void developerDebugSwitch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		device = DeviceStandIn.start(Files.createTempDirectory("set-dev").toFile(), "adminpass1");
		int index = SettingsTestSupport.pairedDeviceIndex(app, device, "admin");

		final SettingsDevActivity page = Robolectric.buildActivity(SettingsDevActivity.class,
				SettingsTestSupport.subPage(app, SettingsDevActivity.class, index, null)).setup().get();
		final Switch adb = (Switch) page.findViewById(R.id.switch_adb_of_plug);
		SettingsTestSupport.waitFor("the device's debug value", 10000, () -> adb.isEnabled());
		adb.setChecked(true);
		SettingsTestSupport.waitFor("debug on in the device", 10000, () -> "1".equals(device.debug()));
	}

	@Test
	public void hideWifiName() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		device = DeviceStandIn.start(Files.createTempDirectory("set-wifi").toFile(), "adminpass1");
		int index = SettingsTestSupport.pairedDeviceIndex(app, device, "admin");

		final SettingsWiFiActivity page = Robolectric.buildActivity(SettingsWiFiActivity.class,
				SettingsTestSupport.subPage(app, SettingsWiFiActivity.class, index, null)).setup().get();
		final Switch hide = (Switch) page.findViewById(R.id.switch_hide_ssid);
		SettingsTestSupport.waitFor("the device's hidden-SSID value", 10000, () -> hide.isEnabled());
		assertFalse(hide.isChecked());
		hide.setChecked(true);
		SettingsTestSupport.waitFor("the SSID hidden on the device", 10000, () -> device.hiddenSsid());
	}
}
