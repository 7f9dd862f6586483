package com.quavofen.ndconnect.instantupload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;

import com.quavofen.cloudclient.CloudClientManager;
import com.quavofen.ndconnect.DeviceManager;
import com.quavofen.ndconnect.SettingsTestSupport;
import com.quavofen.ndconnect.activity.StorageTestSupport;
import com.quavofen.ndconnect.util.FileUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import standin.cloud.CloudStandIn;
import standin.media.MediaStoreStandIn;

/**
 * Instant upload: with auto backup switched on (the newest photo id saved as auto_pbu_last_id),
 * a new photo starts InstantUploadService, which uploads only the photos taken later to the
 * device's backup folder. A device it can't reach makes it give up.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageInstantUploadTest {

	@Rule
	public final StorageTestSupport.Device dev = new StorageTestSupport.Device();

	@Test
	public void uploadsOnlyPhotosTakenAfterTheSwitch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File root = dev.root;
		// The stand-in as a paired plug, found on the LAN by the app's discovery handling.
		StorageTestSupport.pairedDeviceIndex(app, dev.device);

		File dcim = switchOnAutoBackup(app);
		byte[] bytes = cameraPhoto(app, new File(dcim, "IMG_0002.jpg"), 50000);

		shadowOf(Looper.getMainLooper()).idle();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(dev.device.uuid(), start.getStringExtra("uuid"));
		Robolectric.buildService(InstantUploadService.class, start).create().startCommand(0, 1);
		File copy = new File(root, "sda1/PhotoBackup/IMG_0002.jpg");
		StorageTestSupport.waitFor("the backup copy", 15000, () -> copy.length() == bytes.length);
		assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
		assertFalse(new File(root, "sda1/PhotoBackup/IMG_0001.jpg").exists());
	}

	/** A plug off the LAN that the cloud can't reach either: the service gives up and lets the phone sleep. */
	@Test
	public void unreachableDeviceStopsTheService() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SettingsTestSupport.pairedIndex(app, dev.device, "admin");
		CloudStandIn cloud = CloudStandIn.start(CloudClientManager.getInstance(app).getSignalingDNS());
		cameraPhoto(app, new File(switchOnAutoBackup(app), "IMG_0002.jpg"), 5000);

		shadowOf(Looper.getMainLooper()).idle();
		InstantUploadService service = Robolectric.buildService(InstantUploadService.class,
				shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
		StorageTestSupport.waitFor("the service to give up", 10000, () -> shadowOf(service).isStoppedBySelf());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		DeviceManager.getInstance(app).removeDevice(dev.device.uuid()); // unpaired: no later photo starts an upload to it
		cloud.stop();
	}

	/** Takes a first photo, then switches auto backup on as PbuSwitchListener stores it; returns the camera folder. */
	private File switchOnAutoBackup(Application app) throws Exception {
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		File dcim = Files.createTempDirectory("dcim").toFile();
		cameraPhoto(app, new File(dcim, "IMG_0001.jpg"), 1000);
		ContentValues values = new ContentValues();
		values.put("uuid", dev.device.uuid());
		values.put("auto_pbu", 1);
		values.put("auto_pbu_last_id", FileUtil.getLatestPhotoId(app));
		DeviceManager.getInstance(app).addOrUpdateNextDrive(values);
		return dcim;
	}

	private static byte[] cameraPhoto(Application app, File photo, int size) throws Exception {
		byte[] bytes = new byte[size];
		for (int i = 0; i < size; i++) {
			bytes[i] = (byte) (i * 31 + size);
		}
		Files.write(photo.toPath(), bytes);
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Camera");
		row.put(MediaStore.Images.Media.DISPLAY_NAME, photo.getName());
		row.put(MediaStore.Images.Media.SIZE, (long) size);
		row.put(MediaStore.Images.Media.DATA, photo.getPath());
		row.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
		app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		return bytes;
	}
}
