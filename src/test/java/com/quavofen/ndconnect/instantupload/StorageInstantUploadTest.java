package com.quavofen.ndconnect.instantupload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.MediaStore;

import com.quavofen.cloudclient.CloudClientManager;
import com.quavofen.ndconnect.DeviceManager;
import com.quavofen.ndconnect.SettingsTestSupport;
import com.quavofen.ndconnect.activity.StorageTestSupport;
import com.quavofen.ndconnect.util.FileUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;

import standin.cloud.CloudStandIn;
import standin.device.DeviceStandIn;
import standin.media.MediaStoreStandIn;

/**
 * Instant upload: with auto backup switched on (the newest photo id saved as auto_pbu_last_id),
 * a new photo starts InstantUploadService, which uploads only the photos taken later to the
 * device's backup folder, each plug in turn, on Wi-Fi and while charging as auto backup asks by
 * default. A device it can't reach makes it give up.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageInstantUploadTest {

	@Rule
	public final StorageTestSupport.Device dev = new StorageTestSupport.Device();

	/** The plugs a test pairs; the app's database outlives a test in this JVM. */
	private final List<String> paired = new ArrayList<String>();

	/** The phone on Wi-Fi and charging. */
	@Before
	public void onWifiAndCharging() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
	}

	/** Unpaired, so no later photo starts an upload to this test's plugs. */
	@After
	public void unpair() {
		for (String uuid : paired) {
			DeviceManager.getInstance(RuntimeEnvironment.getApplication()).removeDevice(uuid);
		}
	}

	@Test
	public void uploadsOnlyPhotosTakenAfterTheSwitch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File root = dev.root;
		// The stand-in as a paired plug, found on the LAN by the app's discovery handling.
		pair(app, dev.device);

		File dcim = switchOnAutoBackup(app, dev.device);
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
		paired.add(dev.device.uuid());
		CloudStandIn cloud = CloudStandIn.start(CloudClientManager.getInstance(app).getSignalingDNS());
		cameraPhoto(app, new File(switchOnAutoBackup(app, dev.device), "IMG_0002.jpg"), 5000);

		shadowOf(Looper.getMainLooper()).idle();
		InstantUploadService service = Robolectric.buildService(InstantUploadService.class,
				shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
		StorageTestSupport.waitFor("the service to give up", 10000, () -> shadowOf(service).isStoppedBySelf());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		cloud.stop();
	}

	/** Two plugs with auto backup: a photo goes to both, the second start waiting for the first upload. */
	@Test
	public void photoGoesToEachPlugInTurn() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File secondRoot = Files.createTempDirectory("sb2").toFile();
		DeviceStandIn second = DeviceStandIn.start(secondRoot, "adminpass1");
		try {
			pair(app, dev.device);
			pair(app, second);
			byte[] bytes = cameraPhoto(app, new File(switchOnAutoBackup(app, dev.device, second), "IMG_0002.jpg"), 5000);

			shadowOf(Looper.getMainLooper()).idle();
			// both starts reach the one service, as Android delivers them
			ServiceController<InstantUploadService> service = Robolectric.buildService(InstantUploadService.class,
					shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
			service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
			final File[] copies = {new File(dev.root, "sda1/PhotoBackup/IMG_0002.jpg"), new File(secondRoot, "sda1/PhotoBackup/IMG_0002.jpg")};
			StorageTestSupport.waitFor("both backup copies", 15000,
					() -> copies[0].length() == bytes.length && copies[1].length() == bytes.length);
		} finally {
			second.stop();
		}
	}

	/** On battery a photo is not uploaded, since auto backup by default runs only while charging. */
	@Test
	public void onBatteryNothingIsUploaded() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		pair(app, dev.device);
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
		cameraPhoto(app, new File(switchOnAutoBackup(app, dev.device), "IMG_0002.jpg"), 5000);

		shadowOf(Looper.getMainLooper()).idle();
		InstantUploadService service = Robolectric.buildService(InstantUploadService.class,
				shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertFalse(new File(dev.root, "sda1/PhotoBackup/IMG_0002.jpg").exists());
	}

	/** The plug paired and found on the LAN by the app's discovery handling. */
	private void pair(Application app, DeviceStandIn device) throws Exception {
		StorageTestSupport.pairedDeviceIndex(app, device);
		paired.add(device.uuid());
	}

	/** Takes a first photo, then switches auto backup on for the plugs as PbuSwitchListener stores it; returns the camera folder. */
	private static File switchOnAutoBackup(Application app, DeviceStandIn... devices) throws Exception {
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		File dcim = Files.createTempDirectory("dcim").toFile();
		cameraPhoto(app, new File(dcim, "IMG_0001.jpg"), 1000);
		for (DeviceStandIn device : devices) {
			ContentValues values = new ContentValues();
			values.put("uuid", device.uuid());
			values.put("auto_pbu", 1);
			values.put("auto_pbu_last_id", FileUtil.getLatestPhotoId(app));
			DeviceManager.getInstance(app).addOrUpdateNextDrive(values);
		}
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
