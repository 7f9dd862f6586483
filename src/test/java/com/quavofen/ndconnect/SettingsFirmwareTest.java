/*
 * Tests the firmware page against a FirmwareArchiveStandIn. Its base URL is written to the
 * archive_url preference before SettingsFWUActivity opens, so the page's version check reaches it.
 * With 2.0.1300 published and the device on 2.0.1200, the page offers the update and uploads the
 * image. With nothing published, the check fails and Update is refused. tearDown stops the archive
 * server, and the Plug rule handles the device.
 */
package com.quavofen.ndconnect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.preference.PreferenceManager;
import android.view.View;

import java.util.Random;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.archive.FirmwareArchiveStandIn;

/**
 * Firmware update (General → ll_fw_update): the archive's version against the device's, the
 * admin check, download and upload of the image; and Update after a failed archive check.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFirmwareTest {

	@Rule
	public final SettingsTestSupport.Plug plug = new SettingsTestSupport.Plug();
	/**
	 * Set by each test; null when a test fails before starting it, hence the check in tearDown.
	 */
	private FirmwareArchiveStandIn archive;

	@After
	public void tearDown() {
		if (archive != null) {
			archive.stop();
		}
	}

	@Test
	public void checkAndUpdateFirmware() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		int index = plug.pair("admin");
		plug.device.setSoftware("2.0.1200");
		archive = FirmwareArchiveStandIn.start();
		// A 64 KiB image filled from a fixed seed, so every run uploads the same bytes; its
		// length, 65536, is what the device must end up with.
		byte[] image = new byte[64 * 1024];
		new Random(7).nextBytes(image);
		archive.publish("plug", "2.0.1300", image);
		// commit writes synchronously, so the URL is in place before the page is opened.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("archive_url", archive.base()).commit();

		final SettingsFWUActivity page = SettingsTestSupport.subPage(SettingsFWUActivity.class, index, null).get();
		// newer firmware in the archive: the "up to date" label goes away
		SettingsTestSupport.waitFor("the version check", 10000, () -> page.checkButton.getVisibility() == View.GONE);
		assertEquals(app.getString(R.string.fw_latest_version) + "2.0.1300", page.latestVersionText.getText().toString());

		page.adminPasswordField.setText("adminpass1");
		page.findViewById(R.id.textview_update).performClick();
		AlertDialog done = SettingsTestSupport.dialog(app.getString(R.string.fw_upload_success), 20000);
		// The device must have received every byte of the image.
		assertEquals(image.length, plug.device.firmwareBytes());
		SettingsTestSupport.press(done, AlertDialog.BUTTON_POSITIVE);
		// Confirming the success dialog leaves result code 97 on the page.
		assertEquals(97, shadowOf(page).getResultCode());
	}

	@Test
	public void updateAfterFailedCheckIsRefused() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		int index = plug.pair("admin");
		archive = FirmwareArchiveStandIn.start(); // nothing published: the check fails
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("archive_url", archive.base()).commit();

		final SettingsFWUActivity page = SettingsTestSupport.subPage(SettingsFWUActivity.class, index, null).get();
		final String failed = app.getString(R.string.fw_check_failed);
		// Waits for checkButton's text to become the fw_check_failed string.
		SettingsTestSupport.waitFor("the failed check", 10000, () -> failed.equals(page.checkButton.getText().toString()));
		page.adminPasswordField.setText("adminpass1");
		page.findViewById(R.id.textview_update).performClick();
		// Tapping Update must bring the same message back as a dialog within 2 s, and the device
		// must have received 0 bytes.
		SettingsTestSupport.dialog(failed, 2000);
		assertEquals(0, plug.device.firmwareBytes());
	}
}
