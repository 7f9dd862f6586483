/*
 * Copies a device folder holding one 70000-byte file into the phone's Downloads folder, using the
 * copy action and the destination picker, then compares the copy byte for byte. Both the phone row
 * and the paired device row are set up before the browser opens, since the picker lists the
 * devices to choose from.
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

/** Copy from the device down to a phone folder through the destination picker. */
@RunWith(RobolectricTestRunner.class)
public class StorageTransferTest {

	@Rule
	public final StorageTestSupport.Device dev = new StorageTestSupport.Device();

	@Test
	public void copiesDeviceFolderToPhone() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StorageTestSupport.phoneStorage(app);
		// A fixed fill of 70000 bytes makes any lost or extra byte visible in the comparison.
		byte[] song = new byte[70000];
		Arrays.fill(song, (byte) 7);
		new File(dev.root, "sda1/Album").mkdirs();
		Files.write(new File(dev.root, "sda1/Album/song one.mp3").toPath(), song);
		File phoneFolder = new File(FileExplorerModes.DEFAULT_FOLDER, "Downloads");
		phoneFolder.mkdirs();
		int phoneIndex = StorageTestSupport.phoneIndex(DeviceManager.getInstance(app));
		FileListActivity activity = StorageTestSupport.open(app, StorageTestSupport.pairedDeviceIndex(app, dev.device), "sda1");

		final StorageBrowserFragment fragment = activity.fragment;
		waitFor("Album", 10000, () -> names(fragment).contains("Album"));
		// Contextual menu "copy" on the folder, then "copy here" in the phone's Downloads.
		fragment.copyFiles(new ArrayList<Integer>(Arrays.asList(names(fragment).indexOf("Album"))));
		StorageTestSupport.pickDestination(activity, phoneIndex, "Downloads");

		// The copy keeps the folder level, and the file name with its space, under Downloads.
		final File copied = new File(phoneFolder, "Album/song one.mp3");
		// The wait is on full length because the file grows while it is written; only then is the
		// content compared.
		waitFor("the copied file", 20000, () -> copied.length() == song.length);
		assertArrayEquals(song, Files.readAllBytes(copied.toPath()));
	}
}
