/*
 * Covers renaming on the General page and the guest password page against the Plug rule's device.
 * Each action is a button click followed by a wait for the AlertDialog carrying the expected
 * string resource and a check of the device's stored value. On success, a press on the dialog
 * finishes the page with its result code. The password test reuses one page for three tries, so
 * each try starts from the field values the previous one left.
 */
package com.quavofen.ndconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.widget.EditText;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.device.DeviceStandIn;

/**
 * The General page (settings main → ll_general): renaming the device, and the admin/guest
 * password page it opens (ll_guest_password → SettingsPasswordActivity, target "guest").
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsGeneralTest {

	@Rule
	public final SettingsTestSupport.Plug plug = new SettingsTestSupport.Plug();

	@Test
	public void renameDevice() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		int index = plug.pair("admin");
		DeviceStandIn device = plug.device;

		SettingsGeneralActivity page = SettingsTestSupport.subPage(SettingsGeneralActivity.class, index, null).get();
		// The name field is filled from the device before any edit.
		assertEquals(device.deviceName(), page.deviceNameField.getText().toString());
		page.deviceNameField.setText("Living room");
		page.findViewById(R.id.textview_save_device_name).performClick();

		// The device's name is only checked once the success dialog is up.
		AlertDialog done = SettingsTestSupport.dialog(app.getString(R.string.device_rename_success), 10000);
		assertEquals("Living room", device.deviceName());
		SettingsTestSupport.press(done, AlertDialog.BUTTON_POSITIVE);
		// Confirming the dialog finishes the page with result code 96.
		assertTrue(page.isFinishing());
		assertEquals(96, shadowOf(page).getResultCode());
	}

	@Test
	public void guestPasswordRulesAndChange() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		int index = plug.pair("admin");
		DeviceStandIn device = plug.device;

		SettingsPasswordActivity page = SettingsTestSupport.subPage(SettingsPasswordActivity.class, index, "guest").get();
		EditText admin = (EditText) page.findViewById(R.id.edittext_admin_password);
		EditText guest = (EditText) page.findViewById(R.id.edittext_new_guest_password);
		EditText confirm = (EditText) page.findViewById(R.id.edittext_confirm_guest_password);

		// fewer than 8 characters: refused on the phone
		admin.setText("adminpass1");
		// "short" has 5 characters, below the 8 the page demands, so it is rejected before the
		// device is asked.
		guest.setText("short");
		confirm.setText("short");
		page.findViewById(R.id.textview_done).performClick();
		SettingsTestSupport.press(SettingsTestSupport.dialog(app.getString(R.string.new_guest_password_limit), 2000),
				AlertDialog.BUTTON_POSITIVE);

		// a wrong admin password: the device answers 401
		admin.setText("wrongpass9");
		// A 10-character password that passes the length rule, so this try fails only on the admin
		// password.
		guest.setText("guestpass1");
		confirm.setText("guestpass1");
		page.findViewById(R.id.textview_done).performClick();
		SettingsTestSupport.press(SettingsTestSupport.dialog(app.getString(R.string.admin_password_error), 10000),
				AlertDialog.BUTTON_POSITIVE);
		// The guest password is still the empty string after the refused change.
		assertEquals("", device.guestPassword());

		// Only the admin field changes; guest and confirm still hold guestpass1 from the previous
		// try.
		admin.setText("adminpass1");
		page.findViewById(R.id.textview_done).performClick();
		AlertDialog done = SettingsTestSupport.dialog(app.getString(R.string.set_password_success), 10000);
		assertEquals("guestpass1", device.guestPassword());
		SettingsTestSupport.press(done, AlertDialog.BUTTON_POSITIVE);
		// Confirming the success dialog leaves result code 94 on the page.
		assertEquals(94, shadowOf(page).getResultCode());
	}
}
