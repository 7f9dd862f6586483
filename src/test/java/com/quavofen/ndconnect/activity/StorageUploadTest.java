package com.quavofen.ndconnect.activity;

import static com.quavofen.ndconnect.activity.StorageTestSupport.names;
import static com.quavofen.ndconnect.activity.StorageTestSupport.tap;
import static com.quavofen.ndconnect.activity.StorageTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;

import android.app.Application;
import android.content.Intent;

import com.quavofen.ndconnect.DeviceManager;
import com.quavofen.ndconnect.FileExplorerModes;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import standin.device.DeviceStandIn;

/** Job 7: upload from a phone folder to the device through the destination picker. */
@RunWith(RobolectricTestRunner.class)
public class StorageUploadTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final byte[] song = new byte[70000];
	private File root;
	private DeviceStandIn device;

	@Before
	public void setUp() throws Exception {
		// On a phone the app's external files dir lies under the primary storage (the app finds
		// its storage volumes that way); Robolectric keeps the two apart.
		ShadowEnvironment.setExternalStorageDirectory(new File(app.getExternalFilesDir(null).getPath().split("/Android/")[0]).toPath());
		root = Files.createTempDirectory("sb-up").toFile();
		new File(root, "sda1/Album").mkdirs();
		Arrays.fill(song, (byte) 7);
		device = DeviceStandIn.start(root, "adminpass1");
	}

	@After
	public void tearDown() {
		device.stop();
	}

	/** Opens the storage list of the row at index and walks into the folders given. */
	private FileListActivity open(int index, String... folders) throws Exception {
		Intent intent = new Intent(app, FileListActivity.class).putExtra("index", index);
		FileListActivity activity = Robolectric.buildActivity(FileListActivity.class, intent).setup().get();
		final StorageBrowserFragment fragment = activity.fragment;
		for (final String folder : folders) {
			waitFor(folder, 10000, () -> names(fragment).contains(folder));
			tap(fragment, folder);
		}
		return activity;
	}

	@Test
	public void uploadsPhoneFileToDevice() throws Exception {
		byte[] photo = Arrays.copyOf(song, 90000);
		File phoneFolder = new File(FileExplorerModes.DEFAULT_FOLDER, "Uploads");
		phoneFolder.mkdirs();
		Files.write(new File(phoneFolder, "photo.jpg").toPath(), photo);
		int phoneIndex = StorageTestSupport.phoneIndex(DeviceManager.getInstance(app));
		int deviceIndex = StorageTestSupport.pairedDeviceIndex(app, device);
		FileListActivity activity = open(phoneIndex, "Uploads");

		final StorageBrowserFragment fragment = activity.fragment;
		waitFor("photo.jpg", 10000, () -> names(fragment).contains("photo.jpg"));
		// Contextual menu "copy", then "copy here" in the device's Album folder.
		fragment.copyFiles(new ArrayList<Integer>(Arrays.asList(names(fragment).indexOf("photo.jpg"))));
		StorageTestSupport.pickDestination(activity, deviceIndex, "sda1", "Album");

		final File uploaded = new File(root, "sda1/Album/photo.jpg");
		waitFor("the uploaded file", 20000, () -> uploaded.length() == photo.length);
		assertArrayEquals(photo, Files.readAllBytes(uploaded.toPath()));
	}

}
