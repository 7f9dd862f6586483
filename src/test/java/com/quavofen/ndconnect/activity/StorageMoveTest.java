package com.quavofen.ndconnect.activity;

import static com.quavofen.ndconnect.activity.StorageTestSupport.names;
import static com.quavofen.ndconnect.activity.StorageTestSupport.tap;
import static com.quavofen.ndconnect.activity.StorageTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;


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

/** Job 5: move within the device through the destination picker, past the overwrite prompt. */
@RunWith(RobolectricTestRunner.class)
public class StorageMoveTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private File root;
	private DeviceStandIn device;

	@Before
	public void setUp() throws Exception {
		// On a phone the app's external files dir lies under the primary storage (the app finds
		// its storage volumes that way); Robolectric keeps the two apart.
		ShadowEnvironment.setExternalStorageDirectory(new File(app.getExternalFilesDir(null).getPath().split("/Android/")[0]).toPath());
		root = Files.createTempDirectory("sb-move").toFile();
		new File(root, "sda1").mkdirs();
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
	public void movesWithinDeviceAskingBeforeOverwrite() throws Exception {
		for (String name : new String[] {"Old/x.txt", "Old/y.txt", "Old/z.txt", "New/x.txt", "New/z.txt"}) {
			new File(root, "sda1/" + name).getParentFile().mkdirs();
			Files.write(new File(root, "sda1/" + name).toPath(), name.getBytes("UTF-8"));
		}
		int deviceIndex = StorageTestSupport.pairedDeviceIndex(app, device);
		FileListActivity activity = open(deviceIndex, "sda1", "Old");

		final StorageBrowserFragment fragment = activity.fragment;
		waitFor("Old listed", 10000, () -> names(fragment).contains("z.txt"));
		// Contextual menu "move" on all three, then "move here" in New, which holds x and z already.
		fragment.moveFiles(new ArrayList<Integer>(Arrays.asList(names(fragment).indexOf("x.txt"),
				names(fragment).indexOf("y.txt"), names(fragment).indexOf("z.txt"))));
		StorageTestSupport.pickDestination(activity, deviceIndex, "sda1", "New");
		StorageTestSupport.answerOverwrite(true);
		StorageTestSupport.answerOverwrite(false);

		final File old = new File(root, "sda1/Old");
		waitFor("the move", 20000, () -> !new File(old, "y.txt").exists() && !new File(old, "x.txt").exists());
		assertEquals("Old/x.txt", read("New/x.txt"));
		assertEquals("Old/y.txt", read("New/y.txt"));
		// Skipped: both copies stay as they were.
		assertEquals("New/z.txt", read("New/z.txt"));
		assertEquals("Old/z.txt", read("Old/z.txt"));
	}

	private String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(root, "sda1/" + path).toPath()), "UTF-8");
	}
}
