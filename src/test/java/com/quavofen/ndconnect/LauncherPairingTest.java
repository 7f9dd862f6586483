/*
 * Walks the LAN pairing flow one activity at a time. Each screen is built from the intent its
 * predecessor recorded, read with LauncherTestSupport.startedBy, so the steps must run in this
 * order. The checks read both the DeviceStandIn itself (admin password, joined network) and
 * DeviceManager's stored list. The second test drives AssociateActivity directly through
 * openAssociate and checks the dialogs for a mismatched, a too short and a refused password. The
 * standIns rule makes the app forget and stops every plug after each test.
 */
package com.quavofen.ndconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;

import com.quavofen.ndconnect.provider.StorageClass;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.device.DeviceStandIn;

/**
 * Adding a plug on the LAN: find it by discovery, set its admin password and associate, choose
 * and join a Wi-Fi network, then the launcher is opened to show it connecting. Also the password
 * rules of the association screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherPairingTest {

	/**
	 * Set by startDevice and read by the helpers; the second test replaces it with a second plug.
	 */
	private DeviceStandIn device;
	@Rule
	public final LauncherTestSupport.Plugs standIns = new LauncherTestSupport.Plugs();

	private DeviceStandIn startDevice(String adminPassword) throws Exception {
		return device = standIns.start(adminPassword);
	}

	@Test
	public void addPlugOnTheLan() throws Exception {
		startDevice("");
		// ChooseDeviceActivity is what AddDevice/DirectConnect open; the plug is found by its UDP
		// discovery packet
		ActivityController<ChooseDeviceActivity> choose = Robolectric.buildActivity(ChooseDeviceActivity.class).setup();
		final ListView plugs = choose.get().getListView();
		// Re-announces on every pass, and needs exactly one entry, so a second announcing plug
		// would make the wait time out.
		LauncherTestSupport.waitFor("the plug in the list", 10000, () -> {
			device.announce();
			return plugs.getAdapter() != null && plugs.getAdapter().getCount() == 1;
		});
		shadowOf(plugs).performItemClick(0);
		Intent toAssociate = LauncherTestSupport.startedBy(choose.get(), 2000);
		choose.pause().stop();

		// a fresh plug: choose its admin password
		AssociateActivity associate = Robolectric.buildActivity(AssociateActivity.class, toAssociate).setup().get();
		((EditText) associate.findViewById(R.id.edittext_password)).setText("newadmin1");
		((EditText) associate.findViewById(R.id.edittext_confirm_password)).setText("newadmin1");
		associate.findViewById(R.id.textview_done).performClick();
		Intent toJoin = LauncherTestSupport.startedBy(associate, 10000);
		assertEquals(JoinWifiActivity.class.getName(), toJoin.getComponent().getClassName());
		// The plug now holds the new password and the phone stored it with role admin, so
		// association and storage both happened before JoinWifiActivity was started.
		assertEquals("newadmin1", device.adminPassword());
		int index = DeviceManager.getInstance(associate).indexOfDevice(device.uuid());
		assertTrue(index != -1);
		assertEquals("admin", DeviceManager.associatedList.get(index).role);

		JoinWifiActivity join = Robolectric.buildActivity(JoinWifiActivity.class, toJoin).setup().get();
		join.findViewById(R.id.textview_join).performClick();
		Intent toChooseWifi = LauncherTestSupport.startedBy(join, 2000);

		// the plug scans for networks; pick HomeWiFi
		ChooseWifiActivity chooseWifi = Robolectric.buildActivity(ChooseWifiActivity.class, toChooseWifi).setup().get();
		final ListView networks = chooseWifi.getListView();
		LauncherTestSupport.waitFor("the scan results", 15000,
				() -> networks.getAdapter() != null && networks.getAdapter().getCount() > 0);
		// Keeps the last HomeWiFi entry and skips null entries. The click uses that index as the
		// list position, so scanResults and the adapter must be in the same order.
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
		Intent toLauncher = LauncherTestSupport.startedBy(wifiPassword, 10000);
		assertEquals(LauncherActivity.class.getName(), toLauncher.getComponent().getClassName());
		// The launcher is asked to show the connecting state, and the plug itself reports HomeWiFi
		// as its joined network.
		assertTrue(toLauncher.getBooleanExtra("show_connecting", false));
		assertEquals("HomeWiFi", device.connectedSsid());
	}

	@Test
	public void associationChecksPasswords() throws Exception {
		// a fresh plug: the new password must match its confirmation and have 8 characters
		startDevice("");
		AssociateActivity fresh = openAssociate();
		enter(fresh, "newadmin1", "newadmin2");
		assertDialogSays(fresh, R.string.password_mismatch);
		enter(fresh, "short", "short");
		assertDialogSays(fresh, R.string.password_limit);
		// Neither refused attempt reached the plug: its admin password is still empty.
		assertEquals("", device.adminPassword());

		// a plug with an admin password: a wrong one is refused by the plug
		startDevice("adminpass1");
		AssociateActivity known = openAssociate();
		// A plug that already has an admin password hides the confirmation field, so only one
		// entry is made.
		assertEquals(android.view.View.GONE, known.findViewById(R.id.edittext_confirm_password).getVisibility());
		((EditText) known.findViewById(R.id.edittext_password)).setText("wrongpass1");
		// Remembers the current dialog so that the wait can tell a new one from it.
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		known.findViewById(R.id.textview_done).performClick();
		// (the progress dialog shown while the plug is asked is an AlertDialog too)
		LauncherTestSupport.waitFor("the refusal", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals(known.getString(R.string.password_incorrect),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// A refused password leaves nothing stored for the plug.
		assertEquals(-1, DeviceManager.getInstance(known).indexOfDevice(device.uuid()));
	}

	/** AssociateActivity as ChooseDeviceActivity opens it: the discovered plug as "storage". */
	private AssociateActivity openAssociate() throws Exception {
		// Parsing the plug's own discovery packet gives the same StorageClass that
		// ChooseDeviceActivity would pass.
		StorageClass storage = ServiceDiscoveryTask.parseServicePacket(device.discoveryPacket());
		Bundle extras = new Bundle();
		extras.putParcelable("storage", storage);
		Intent intent = new Intent().putExtras(extras);
		return Robolectric.buildActivity(AssociateActivity.class, intent).setup().get();
	}

	/**
	 * Each call overwrites both fields and submits, so a refused attempt can be followed by
	 * another one on the same screen.
	 */
	private static void enter(AssociateActivity activity, String password, String confirmation) {
		((EditText) activity.findViewById(R.id.edittext_password)).setText(password);
		((EditText) activity.findViewById(R.id.edittext_confirm_password)).setText(confirmation);
		activity.findViewById(R.id.textview_done).performClick();
	}

	/**
	 * Checks the latest dialog's message and dismisses it with its positive button, so the next
	 * attempt opens a fresh dialog.
	 */
	private static void assertDialogSays(AssociateActivity activity, int message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(message), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}
}
