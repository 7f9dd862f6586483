/*
 * Runs photo backup end to end: it pairs a DeviceStandIn plug, registers a camera image in the
 * MediaStoreStandIn provider, opens SettingsPBUActivity with the extras the settings main page
 * passes, and clicks "backup all". Robolectric only records the PBUService start, so the test
 * takes that intent and runs the service itself, then polls the plug's folder for a byte-exact
 * copy. A second run with a 32 MiB photo is cancelled through the intent saved in the service's
 * foreground notification once the upload has begun, and that photo must never land in the folder.
 */
package com.quavofen.ndconnect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.media.MediaStoreStandIn;

/**
 * Photo backup: "backup all" on the settings page (settings main → ll_photo_backup, extras
 * index/ip/port) starts PBUService for this device, which uploads the camera photos to the
 * device's default backup folder; a run cancelled from its notification stops the upload.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsPhotoBackupTest {

	/**
	 * The Plug rule stops the paired device after the test, also when an assertion fails.
	 */
	@Rule
	public final SettingsTestSupport.Plug plug = new SettingsTestSupport.Plug();

	@Test
	public void backupAllUploadsCameraPhotos() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		int index = plug.pair("admin");
		File root = plug.root;

		// one photo in the camera bucket of the phone
		File photo = new File(Files.createTempDirectory("dcim").toFile(), "IMG_0001.jpg");
		// Filled with (byte)(i * 31): 0, 31, 62, and at i = 9 the value 279 wraps to 23, so a copy
		// with dropped or shifted bytes fails assertArrayEquals where an all-zero buffer would
		// pass.
		byte[] bytes = new byte[70000];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) (i * 31);
		}
		Files.write(photo.toPath(), bytes);
		// Registered before the insert so the resolver routes MediaStore.AUTHORITY to
		// MediaStoreStandIn.
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Camera");
		row.put(MediaStore.Images.Media.DISPLAY_NAME, photo.getName());
		// SIZE matches the 70000 bytes written, and the later length check compares against the
		// same value.
		row.put(MediaStore.Images.Media.SIZE, (long) bytes.length);
		row.put(MediaStore.Images.Media.DATA, photo.getPath());
		row.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
		app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);

		// As SettingsMainActivity.openPBUSettings opens it.
		AssociatedClass entry = DeviceManager.associatedList.get(index);
		Intent open = new Intent(app, SettingsPBUActivity.class).putExtra("index", index)
				.putExtra("ip", entry.device.ip).putExtra("port", String.valueOf(entry.device.port));
		final SettingsPBUActivity page = Robolectric.buildActivity(SettingsPBUActivity.class, open).setup().get();
		// The page fills pathText off the main thread, so the test idles the looper until it shows
		// the default folder.
		SettingsTestSupport.waitFor("the default path", 10000,
				() -> "sda1/PhotoBackup/".equals(page.pathText.getText().toString()));

		page.findViewById(R.id.ll_backup_all).performClick();
		// Robolectric records startService calls without running them; the recorded intent is what
		// the click asked for.
		Intent now = shadowOf(app).getNextStartedService();
		assertEquals(PBUService.class.getName(), now.getComponent().getClassName());
		// Default true, so the assertion also fails when the "auto" extra is missing.
		assertFalse(now.getBooleanExtra("auto", true));
		Robolectric.buildService(PBUService.class, now).create().startCommand(0, 1);
		final File copy = new File(root, "sda1/PhotoBackup/IMG_0001.jpg");
		// The service copies on another thread; the length is polled first so the content
		// comparison sees a finished file.
		SettingsTestSupport.waitFor("the uploaded photo", 15000, () -> copy.length() == bytes.length);
		assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));

		// a large new photo, cancelled from the progress notification while it uploads
		File big = new File(photo.getParentFile(), "IMG_0002.jpg");
		// 32 << 20 is 33,554,432 bytes, large enough that the upload is still running when the
		// cancel arrives.
		Files.write(big.toPath(), new byte[32 << 20]);
		row.put(MediaStore.Images.Media.DISPLAY_NAME, big.getName());
		row.put(MediaStore.Images.Media.SIZE, big.length());
		row.put(MediaStore.Images.Media.DATA, big.getPath());
		app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		page.findViewById(R.id.ll_backup_all).performClick();
		ServiceController<PBUService> run = Robolectric.buildService(PBUService.class,
				shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// The notification's contentIntent is a PendingIntent; its saved intent is what tapping
		// the notification would send to the service.
		Intent cancel = shadowOf(shadowOf(run.get()).getLastForegroundNotification().contentIntent).getSavedIntent();
		File folder = copy.getParentFile();
		long end = System.currentTimeMillis() + 15000;
		// A name ending in ".part" in the backup folder shows the upload has started, so the
		// cancel hits a running transfer; the loop gives up after 15 s either way.
		while (folder.list((dir, name) -> name.endsWith(".part")).length == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(1);
		}
		// The same controller with start id 2 acts as a second startService to the running
		// service.
		run.withIntent(cancel).startCommand(0, 2);
		SettingsTestSupport.waitFor("the run ended", 15000, () -> shadowOf(run.get()).isStoppedBySelf());
		// After the service stops itself, the cancelled photo must be absent under its final name.
		assertFalse(new File(folder, big.getName()).exists());
	}
}
