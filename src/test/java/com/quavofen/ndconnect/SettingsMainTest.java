package com.quavofen.ndconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Switch;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.quavofen.cloudclient.CloudClientManager;

import org.robolectric.shadows.ShadowAlertDialog;

import standin.cloud.CloudStandIn;
import standin.device.DeviceStandIn;

/**
 * The device settings page (home screen → settings, extra "index") with guest sharing and the
 * hidden developer row, the developer page it then opens (debug switch, sensor update interval,
 * signalling servers) and the Wi-Fi page
 * (hiding the device's network name; a join the device refuses).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsMainTest {

	@Rule
	public final SettingsTestSupport.Plug plug = new SettingsTestSupport.Plug();

	@Test
	public void guestSharingAndDeveloperRow() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		int index = plug.pair("admin");
		DeviceStandIn device = plug.device;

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

	/** Away from the LAN the page comes through the cloud; a relay call that fails beside a P2P call in use is no failure. */
	@Test
	public void reachedThroughCloudWhenRelayFails() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		DeviceStandIn device = plug.start();
		int index = SettingsTestSupport.pairedIndex(app, device, "admin");
		CloudStandIn cloud = CloudStandIn.start(CloudClientManager.getInstance(app).getSignalingDNS());
		cloud.announce(device.discoveryPacket());
		cloud.setRelayServer(false);
		CloudClientManager.getInstance(app).connectCloudClient(); // as the home screen does at start

		Intent open = new Intent(app, SettingsMainActivity.class).putExtra("index", index);
		ActivityController<SettingsMainActivity> shown = Robolectric.buildActivity(SettingsMainActivity.class, open).setup();
		final SettingsMainActivity page = shown.get();
		SettingsTestSupport.waitFor("the device's sharing value", 10000, () -> page.shareSwitch.isEnabled());
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		assertNotEquals(app.getString(R.string.connection_failed_title), String.valueOf(shadowOf(last).getTitle()));
		shown.pause().stop().destroy();
		CloudClientManager.getInstance(app).disconnectCloudClient();
		cloud.stop();
	}

	@Test
	public void developerPage() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		int index = plug.pair("admin");
		DeviceStandIn device = plug.device;

		ActivityController<SettingsDevActivity> shown = SettingsTestSupport.subPage(SettingsDevActivity.class, index, null);
		SettingsDevActivity page = shown.get();
		final Switch adb = (Switch) page.findViewById(R.id.switch_adb_of_plug);
		SettingsTestSupport.waitFor("the device's debug value", 10000, () -> adb.isEnabled());
		adb.setChecked(true);
		SettingsTestSupport.waitFor("debug on in the device", 10000, () -> "1".equals(device.debug()));
		shown.pause(); // covered by each page it opens

		// sensor update interval: the device's 60 s shown as 1:00, then 1:30 applied
		page.findViewById(R.id.textview_thermo_interval).performClick();
		Intent thui = shadowOf(page).getNextStartedActivity();
		final SettingsTHUIActivity interval = Robolectric.buildActivity(SettingsTHUIActivity.class, thui).setup().get();
		SettingsTestSupport.waitFor("the device's interval", 10000, () -> interval.updateView.isEnabled());
		assertEquals(1, interval.minutePicker.getValue());
		assertEquals(0, interval.secondPicker.getValue());
		interval.secondPicker.setValue(30);
		interval.updateView.performClick();
		SettingsTestSupport.press(SettingsTestSupport.dialog("Successfully updated.", 10000), AlertDialog.BUTTON_POSITIVE);
		assertTrue(interval.isFinishing());
		final SettingsTHUIActivity again = Robolectric.buildActivity(SettingsTHUIActivity.class, thui).setup().get();
		SettingsTestSupport.waitFor("the new interval", 10000, () -> again.secondPicker.getValue() == 30);

		// signalling servers: the device's is shown; the last choice moves device and app
		page.findViewById(R.id.textview_dns_setting).performClick();
		ActivityController<SettingsDevDNSActivity> dnsShown = Robolectric.buildActivity(SettingsDevDNSActivity.class,
				shadowOf(page).getNextStartedActivity()).setup();
		SettingsDevDNSActivity dns = dnsShown.get();
		final TextView deviceDns = (TextView) dns.findViewById(R.id.textview_device_dns);
		SettingsTestSupport.waitFor("the device's server", 10000,
				() -> "Cube: signaling.cloud.example".equals(deviceDns.getText().toString()));
		dns.findViewById(R.id.rb_dns_case4).performClick();
		AlertDialog changed = SettingsTestSupport.dialog("Device's DNS changed. You need to restart this App.", 10000);
		assertEquals("newsignaling.cloud.example", device.signalingDns());
		assertEquals("newsignaling.cloud.example", CloudClientManager.getInstance(app).getSignalingDNS());
		SettingsTestSupport.press(changed, AlertDialog.BUTTON_POSITIVE);
		assertEquals(LauncherActivity.class.getName(), shadowOf(dns).getNextStartedActivity().getComponent().getClassName());
		dnsShown.pause(); // covered by the home screen
	}

	@Test
	public void hideWifiName() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		int index = plug.pair("admin");
		DeviceStandIn device = plug.device;

		ActivityController<SettingsWiFiActivity> shown = SettingsTestSupport.subPage(SettingsWiFiActivity.class, index, null);
		final Switch hide = (Switch) shown.get().findViewById(R.id.switch_hide_ssid);
		SettingsTestSupport.waitFor("the device's hidden-SSID value", 10000, () -> hide.isEnabled());
		assertFalse(hide.isChecked());
		hide.setChecked(true);
		SettingsTestSupport.waitFor("the SSID hidden on the device", 10000, () -> device.hiddenSsid());
		shown.pause();

		// joining a network the device refuses (a guest may not): told so, and the phone stays
		int guest = SettingsTestSupport.pairedDeviceIndex(app, device, "guest");
		final SettingsWiFiActivity page = SettingsTestSupport.subPage(SettingsWiFiActivity.class, guest, null).get();
		SettingsTestSupport.waitFor("the open network listed", 15000,
				() -> page.scanResults.size() > 0 && "CafeOpen".equals(page.scanResults.get(1).ssid));
		String joined = device.connectedSsid();
		shadowOf(page.getListView()).performItemClick(1);
		WifiPasswordActivity join = Robolectric.buildActivity(WifiPasswordActivity.class,
				shadowOf(page).getNextStartedActivity()).setup().get();
		join.findViewById(R.id.textview_done).performClick();
		SettingsTestSupport.dialog(app.getString(R.string.save_config_error), 10000);
		assertFalse(join.isFinishing());
		assertEquals(joined, device.connectedSsid());
	}
}
