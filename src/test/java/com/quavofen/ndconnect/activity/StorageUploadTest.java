/*
 * Uploads one file from a phone folder to the device's sda1/Album through the copy action and the
 * destination picker. The device is paired before the browser opens, so the picker can list it.
 * The test then waits for the full length on the device side and compares the bytes.
 */
package com.quavofen.ndconnect.activity;

import static com.quavofen.ndconnect.activity.StorageTestSupport.names;
import static com.quavofen.ndconnect.activity.StorageTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;

import android.app.Application;

import com.quavofen.ndconnect.DeviceManager;
import com.quavofen.ndconnect.FileExplorerModes;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Upload from a phone folder to the device through the destination picker. */
@RunWith(RobolectricTestRunner.class)
public class StorageUploadTest {

	@Rule
	public final StorageTestSupport.Device dev = new StorageTestSupport.Device();

	@Test
	public void uploadsPhoneFileToDevice() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StorageTestSupport.phoneStorage(app);
		new File(dev.root, "sda1/Album").mkdirs();
		byte[] photo = new byte[90000];
		// The first 70000 bytes are 7 and the remaining 20000 are zero, so the comparison checks
		// both parts of the file.
		Arrays.fill(photo, 0, 70000, (byte) 7);
		File phoneFolder = new File(FileExplorerModes.DEFAULT_FOLDER, "Uploads");
		phoneFolder.mkdirs();
		Files.write(new File(phoneFolder, "photo.jpg").toPath(), photo);
		int phoneIndex = StorageTestSupport.phoneIndex(DeviceManager.getInstance(app));
		int deviceIndex = StorageTestSupport.pairedDeviceIndex(app, dev.device);
		FileListActivity activity = StorageTestSupport.open(app, phoneIndex, "Uploads");

		final StorageBrowserFragment fragment = activity.fragment;
		waitFor("photo.jpg", 10000, () -> names(fragment).contains("photo.jpg"));
		// Contextual menu "copy", then "copy here" in the device's Album folder.
		fragment.copyFiles(new ArrayList<Integer>(Arrays.asList(names(fragment).indexOf("photo.jpg"))));
		StorageTestSupport.pickDestination(activity, deviceIndex, "sda1", "Album");

		final File uploaded = new File(dev.root, "sda1/Album/photo.jpg");
		// Waiting for the full 90000 bytes comes first, because the file grows while it is
		// written.
		waitFor("the uploaded file", 20000, () -> uploaded.length() == photo.length);
		assertArrayEquals(photo, Files.readAllBytes(uploaded.toPath()));
	}
}
