package com.quavofen.ndconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.ble.BlePlugStandIn;
import standin.device.DeviceStandIn;

/**
 * Adding a plug found over Bluetooth LE (its LAN announcements off): it shows in the device list
 * from its GATT service, gets an admin password and is associated, then is given a Wi-Fi network.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherBlePairingTest {

	private DeviceStandIn device;
	private BlePlugStandIn plug;

	@After
	public void tearDown() {
		if (plug != null) {
			plug.stop();
		}
		LauncherTestSupport.cleanUp(RuntimeEnvironment.getApplication());
		if (device != null) {
			device.stop();
		}
	}

	@Test
	public void addPlugOverBle() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		File root = Files.createTempDirectory("lp-ble").toFile();
		device = DeviceStandIn.start(root, "");
		device.setAnnouncing(false);
		BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		plug = BlePlugStandIn.start(app, device);
		// binding hands out the app's BluetoothLeService, as the system would
		BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(app, BluetoothLeService.class), service.onBind(new Intent(app, BluetoothLeService.class)));

		ActivityController<ChooseDeviceActivity> choose = Robolectric.buildActivity(ChooseDeviceActivity.class).setup();
		final ListView plugs = choose.get().getListView();
		// (other plugs on this machine's LAN may show too: pick ours)
		final int[] row = {-1};
		LauncherTestSupport.waitFor("the plug in the list", 15000, () -> {
			for (int i = 0; i < choose.get().devices.size(); i++) {
				if (device.uuid().equals(choose.get().devices.get(i).uuid)) {
					row[0] = i;
				}
			}
			return row[0] != -1;
		});
		assertEquals(plug.address(), choose.get().devices.get(row[0]).bleAddress);
		assertEquals(device.port(), choose.get().devices.get(row[0]).port);
		shadowOf(plugs).performItemClick(row[0]);
		Intent toAssociate = LauncherTestSupport.startedBy(choose.get(), 2000);
		choose.pause().stop();

		AssociateActivity associate = Robolectric.buildActivity(AssociateActivity.class, toAssociate).setup().get();
		((EditText) associate.findViewById(R.id.edittext_password)).setText("newadmin1");
		((EditText) associate.findViewById(R.id.edittext_confirm_password)).setText("newadmin1");
		associate.findViewById(R.id.textview_done).performClick();
		Intent toJoin = LauncherTestSupport.startedBy(associate, 15000);
		assertEquals(JoinWifiActivity.class.getName(), toJoin.getComponent().getClassName());
		assertEquals("newadmin1", device.adminPassword());
		int index = DeviceManager.getInstance(associate).indexOfDevice(device.uuid());
		assertTrue(index != -1);
		assertEquals("admin", DeviceManager.associatedList.get(index).role);

		JoinWifiActivity join = Robolectric.buildActivity(JoinWifiActivity.class, toJoin).setup().get();
		join.findViewById(R.id.textview_join).performClick();
		Intent toChooseWifi = LauncherTestSupport.startedBy(join, 2000);

		ChooseWifiActivity chooseWifi = Robolectric.buildActivity(ChooseWifiActivity.class, toChooseWifi).setup().get();
		final ListView networks = chooseWifi.getListView();
		LauncherTestSupport.waitFor("the scan results", 15000,
				() -> networks.getAdapter() != null && networks.getAdapter().getCount() > 0);
		int home = -1;
		for (int i = 0; i < chooseWifi.scanResults.size(); i++) {
			if (chooseWifi.scanResults.get(i) != null && "HomeWiFi".equals(chooseWifi.scanResults.get(i).ssid)) {
				home = i;
			}
		}
		assertTrue(home != -1);
		shadowOf(networks).performItemClick(home);
		Intent toPassword = LauncherTestSupport.startedBy(chooseWifi, 2000);

		WifiPasswordActivity wifiPassword = Robolectric.buildActivity(WifiPasswordActivity.class, toPassword).setup().get();
		((EditText) wifiPassword.findViewById(R.id.edittext_wifi_password)).setText("homewifi123");
		((EditText) wifiPassword.findViewById(R.id.edittext_confirm_wifi_password)).setText("homewifi123");
		wifiPassword.findViewById(R.id.textview_done).performClick();
		Intent toLauncher = LauncherTestSupport.startedBy(wifiPassword, 15000);
		assertEquals(LauncherActivity.class.getName(), toLauncher.getComponent().getClassName());
		assertEquals("HomeWiFi", device.connectedSsid());
	}
}
