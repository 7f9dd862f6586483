/*
 * Each test starts a plug with LAN announcements off, then drives the BLE screens in sequence.
 * startPlug enables the Bluetooth adapter and binds BluetoothLeService the way the system would.
 * Screens are chained through next, which waits for the started Intent and then pauses, and also
 * destroys a finished screen. associateScreen and joinWifi are the shared steps into and out of
 * the association and Wi-Fi screens. Results are checked on the plug's side (admin password,
 * connected SSID) and in DeviceManager's stored list.
 */
package com.quavofen.ndconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ble.BlePlugStandIn;
import standin.device.DeviceStandIn;

/**
 * A plug reached only over Bluetooth LE (its LAN announcements off): adding a new one (found from
 * its GATT service, admin password set, associated, given a Wi-Fi network, all over BLE), an
 * existing one refusing a wrong password, and reconnecting an unreachable one from the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherBlePairingTest {

	/**
	 * Starts and stops the plugs each test uses.
	 */
	@Rule
	public final LauncherTestSupport.Plugs standIns = new LauncherTestSupport.Plugs();
	private DeviceStandIn device;
	/**
	 * Set by startPlug and stopped in tearDown. It stays null, and is skipped there, if startPlug
	 * failed before creating it.
	 */
	private BlePlugStandIn plug;

	@After
	public void tearDown() {
		if (plug != null) {
			plug.stop();
		}
	}

	/** Plug on, Bluetooth on, and binding hands out the app's BluetoothLeService as the system would. */
	private void startPlug(String adminPassword) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		device = standIns.start(adminPassword);
		device.setAnnouncing(false);
		// Without an enabled adapter the app would not scan, so no screen would find the plug.
		shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
		plug = BlePlugStandIn.start(app, device);
		// A real service instance is created and its binder is registered, so any bindService for
		// BluetoothLeService gets it.
		BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(app, BluetoothLeService.class), service.onBind(new Intent(app, BluetoothLeService.class)));
	}

	/** The intent of the screen it started; the screen is then paused (and destroyed when it finished), as the system does. */
	private static Intent next(ActivityController<?> screen, Class<?> opened, long timeoutMs) throws Exception {
		// Waits up to timeoutMs for the screen to start an activity, then fails unless the
		// activity is the expected class.
		Intent started = LauncherTestSupport.startedBy(screen.get(), timeoutMs);
		assertEquals(opened.getName(), started.getComponent().getClassName());
		screen.pause().stop();
		// Only a screen that finished itself is destroyed. One that stays on the back stack is
		// left stopped, as the system would leave it.
		if (screen.get().isFinishing()) {
			screen.destroy();
		}
		return started;
	}

	/** ChooseDeviceActivity lists the plug from its GATT service; a tap opens AssociateActivity. */
	private ActivityController<AssociateActivity> associateScreen() throws Exception {
		ActivityController<ChooseDeviceActivity> choose = Robolectric.buildActivity(ChooseDeviceActivity.class).setup();
		// Kept in an array so the lambda can write it. The last matching row wins.
		final int[] row = {-1};
		LauncherTestSupport.waitFor("the plug in the list", 15000, () -> {
			for (int i = 0; i < choose.get().devices.size(); i++) {
				if (device.uuid().equals(choose.get().devices.get(i).uuid)) {
					row[0] = i;
				}
			}
			return row[0] != -1;
		});
		// the info packet read over BLE says so: the app goes on over BLE, to the plug's address
		assertTrue(choose.get().devices.get(row[0]).isBle());
		// The row carries the plug's BLE address, which the later screens connect to.
		assertEquals(plug.address(), choose.get().devices.get(row[0]).bleAddress);
		shadowOf(choose.get().getListView()).performItemClick(row[0]);
		// The tap's Intent, checked by next to open AssociateActivity, builds that screen.
		return Robolectric.buildActivity(AssociateActivity.class, next(choose, AssociateActivity.class, 2000)).setup();
	}

	/** ChooseWifiActivity lists the plug's scan over BLE; picking the network and its passphrase configures the plug. */
	private Intent joinWifi(Intent toChooseWifi, String ssid, String passphrase) throws Exception {
		// The network list comes from the plug's own scan, read over BLE.
		ActivityController<ChooseWifiActivity> chooseWifi = Robolectric.buildActivity(ChooseWifiActivity.class, toChooseWifi).setup();
		final ListView networks = chooseWifi.get().getListView();
		LauncherTestSupport.waitFor("the scan results", 15000,
				() -> networks.getAdapter() != null && networks.getAdapter().getCount() > 0);
		int row = -1;
		// Picks the last row whose ssid matches. Null entries in scanResults are skipped.
		for (int i = 0; i < chooseWifi.get().scanResults.size(); i++) {
			if (chooseWifi.get().scanResults.get(i) != null && ssid.equals(chooseWifi.get().scanResults.get(i).ssid)) {
				row = i;
			}
		}
		shadowOf(networks).performItemClick(row);

		ActivityController<WifiPasswordActivity> wifiPassword = Robolectric.buildActivity(WifiPasswordActivity.class,
				next(chooseWifi, WifiPasswordActivity.class, 2000)).setup();
		((EditText) wifiPassword.get().findViewById(R.id.edittext_wifi_password)).setText(passphrase);
		((EditText) wifiPassword.get().findViewById(R.id.edittext_confirm_wifi_password)).setText(passphrase);
		wifiPassword.get().findViewById(R.id.textview_done).performClick();
		// Done sends the network to the plug. The flow ends by starting LauncherActivity, within
		// 15000 ms.
		return next(wifiPassword, LauncherActivity.class, 15000);
	}

	@Test
	public void addPlugOverBle() throws Exception {
		// The plug starts with this admin password, and the new one is then set through
		// AssociateActivity.
		startPlug("");
		ActivityController<AssociateActivity> associate = associateScreen();
		((EditText) associate.get().findViewById(R.id.edittext_password)).setText("newadmin1");
		((EditText) associate.get().findViewById(R.id.edittext_confirm_password)).setText("newadmin1");
		associate.get().findViewById(R.id.textview_done).performClick();
		// The plug must now hold the typed password, and the phone stores itself as admin.
		Intent toJoin = next(associate, JoinWifiActivity.class, 15000);
		assertEquals("newadmin1", device.adminPassword());
		int index = DeviceManager.getInstance(associate.get()).indexOfDevice(device.uuid());
		assertEquals("admin", DeviceManager.associatedList.get(index).role);

		ActivityController<JoinWifiActivity> join = Robolectric.buildActivity(JoinWifiActivity.class, toJoin).setup();
		join.get().findViewById(R.id.textview_join).performClick();
		// The Join button leads to ChooseWifiActivity. The plug must then report HomeWiFi as
		// connected.
		joinWifi(next(join, ChooseWifiActivity.class, 2000), "HomeWiFi", "homewifi123");
		assertEquals("HomeWiFi", device.connectedSsid());
	}

	@Test
	public void wrongPasswordIsRefusedOverBle() throws Exception {
		// The plug has a password, so association needs the right one.
		startPlug("admin1234");
		ActivityController<AssociateActivity> associate = associateScreen();
		EditText password = (EditText) associate.get().findViewById(R.id.edittext_password);
		password.setText("wrongpass");
		associate.get().findViewById(R.id.textview_done).performClick();
		String refused = associate.get().getString(R.string.permission_denied);
		// Waits for a dialog titled with the permission_denied text.
		LauncherTestSupport.waitFor("the refusal", 15000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& refused.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		// After the refusal, the plug keeps its password, nothing is stored, and the screen stays
		// open for another try.
		assertEquals("admin1234", device.adminPassword());
		assertEquals(-1, DeviceManager.getInstance(associate.get()).indexOfDevice(device.uuid()));
		assertFalse(associate.get().isFinishing());

		// the right one associates this phone, and a known plug goes back to the home screen
		password.setText("admin1234");
		// With the right password, a plug already set up goes straight back to the launcher
		// instead of to JoinWifiActivity.
		associate.get().findViewById(R.id.textview_done).performClick();
		next(associate, LauncherActivity.class, 15000);
		int index = DeviceManager.getInstance(associate.get()).indexOfDevice(device.uuid());
		assertEquals("admin", DeviceManager.associatedList.get(index).role);
	}

	@Test
	public void reconnectUnreachablePlugOverBle() throws Exception {
		startPlug("admin1234");
		// Adds NewRouter to the plug as a known network, so the reconnect can offer it.
		device.addWifiNetwork("NewRouter", "WPA2-PSK", "router1234", false);
		DeviceManager deviceManager = DeviceManager.getInstance(RuntimeEnvironment.getApplication());
		// The plug is stored as paired but not announcing, so its page shows it as unreachable.
		LauncherTestSupport.storePairedDevice(deviceManager, device, "admin");
		int index = deviceManager.indexOfDevice(device.uuid());

		// the home screen: the plug's page, unreachable; its icon starts the reconnect
		ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
		launcher.get().viewPager.setCurrentItem(index);
		// Finds the page with FragmentPagerAdapter's tag format, "android:switcher:" plus the
		// pager id and the index.
		launcher.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + launcher.get().viewPager.getId()
				+ ":" + index).getView().findViewById(R.id.textview_device_icon).performClick();
		ActivityController<BluetoothSwitchActivity> bluetoothSwitch = Robolectric.buildActivity(BluetoothSwitchActivity.class,
				next(launcher, BluetoothSwitchActivity.class, 2000)).setup();
		// Confirming the Bluetooth prompt opens UnreachableBleActivity.
		bluetoothSwitch.get().findViewById(R.id.textview_yes).performClick();

		// the plug is found by its uid over BLE and asks for its admin password
		ActivityController<UnreachableBleActivity> unreachable = Robolectric.buildActivity(UnreachableBleActivity.class,
				next(bluetoothSwitch, UnreachableBleActivity.class, 2000)).setup();
		final EditText adminPassword = (EditText) unreachable.get().findViewById(R.id.edittext_admin_password);
		// The password field only appears once the plug has been found over BLE.
		LauncherTestSupport.waitFor("the plug found", 15000, () -> adminPassword.getVisibility() == View.VISIBLE);
		adminPassword.setText("admin1234");
		unreachable.get().findViewById(R.id.textview_done).performClick();

		Intent toLauncher = joinWifi(next(unreachable, ChooseWifiActivity.class, 2000), "NewRouter", "router1234");
		// The launcher is told to show that the plug is connecting.
		assertTrue(toLauncher.getBooleanExtra("show_connecting", false));
		assertEquals("NewRouter", device.connectedSsid());
		// The launcher was paused by next but not finished, so it is destroyed here.
		launcher.destroy();
	}
}
