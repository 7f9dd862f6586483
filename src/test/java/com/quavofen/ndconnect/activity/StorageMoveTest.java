/*
 * Moves three files between two folders of the partition sda1 served by the Device rule, going
 * through the destination picker. The per-item overwrite prompt is answered once with overwrite
 * and once with skip. Each file's text is its own relative path, so reading a destination file
 * shows which folder it came from.
 */
package com.quavofen.ndconnect.activity;

import static com.quavofen.ndconnect.activity.StorageTestSupport.names;
import static com.quavofen.ndconnect.activity.StorageTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Move within the device through the destination picker, past the overwrite prompt. */
@RunWith(RobolectricTestRunner.class)
public class StorageMoveTest {

	@Rule
	public final StorageTestSupport.Device dev = new StorageTestSupport.Device();

	@Test
	public void movesWithinDeviceAskingBeforeOverwrite() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StorageTestSupport.phoneStorage(app);
		// Old holds x, y and z; New already holds x and z, the two names that collide.
		for (String name : new String[] {"Old/x.txt", "Old/y.txt", "Old/z.txt", "New/x.txt", "New/z.txt"}) {
			new File(dev.root, "sda1/" + name).getParentFile().mkdirs();
			Files.write(new File(dev.root, "sda1/" + name).toPath(), name.getBytes("UTF-8"));
		}
		int deviceIndex = StorageTestSupport.pairedDeviceIndex(app, dev.device);
		FileListActivity activity = StorageTestSupport.open(app, deviceIndex, "sda1", "Old");

		final StorageBrowserFragment fragment = activity.fragment;
		waitFor("Old listed", 10000, () -> names(fragment).contains("z.txt"));
		// Contextual menu "move" on all three, then "move here" in New, which holds x and z already.
		fragment.moveFiles(new ArrayList<Integer>(Arrays.asList(names(fragment).indexOf("x.txt"),
				names(fragment).indexOf("y.txt"), names(fragment).indexOf("z.txt"))));
		StorageTestSupport.pickDestination(activity, deviceIndex, "sda1", "New");
		// The prompts come in selection order: x is overwritten with Old's copy, then z is
		// skipped.
		StorageTestSupport.answerOverwrite(true);
		StorageTestSupport.answerOverwrite(false);

		final File old = new File(dev.root, "sda1/Old");
		// Only x and y must leave Old; z stays there because it was skipped.
		waitFor("the move", 20000, () -> !new File(old, "y.txt").exists() && !new File(old, "x.txt").exists());
		assertEquals("Old/x.txt", read("New/x.txt"));
		assertEquals("Old/y.txt", read("New/y.txt"));
		// Skipped: both copies stay as they were.
		assertEquals("New/z.txt", read("New/z.txt"));
		assertEquals("Old/z.txt", read("Old/z.txt"));
	}

	/**
	 * Paths are relative to sda1 under the rule's temporary root, and the bytes are decoded as
	 * UTF-8, the way they were written.
	 */
	private String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(dev.root, "sda1/" + path).toPath()), "UTF-8");
	}
}
