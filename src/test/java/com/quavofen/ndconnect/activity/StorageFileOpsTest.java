package com.quavofen.ndconnect.activity;

import static com.quavofen.ndconnect.activity.StorageTestSupport.answerDialog;
import static com.quavofen.ndconnect.activity.StorageTestSupport.names;
import static com.quavofen.ndconnect.activity.StorageTestSupport.tap;
import static com.quavofen.ndconnect.activity.StorageTestSupport.waitFor;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;

import com.quavofen.ndconnect.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.device.DeviceStandIn;

/** Job 4: rename, new folder and delete on a device, through the app's dialogs. */
@RunWith(RobolectricTestRunner.class)
public class StorageFileOpsTest {

	private DeviceStandIn device;

	@After
	public void tearDown() {
		if (device != null) {
			device.stop();
		}
	}

	@Test
	public void renamesCreatesFolderAndDeletesOnDevice() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		final File root = Files.createTempDirectory("sb-ops").toFile();
		new File(root, "sda1").mkdirs();
		FileOutputStream out = new FileOutputStream(new File(root, "sda1/a.txt"));
		out.write("hello".getBytes("UTF-8"));
		out.close();
		device = DeviceStandIn.start(root, "adminpass1");
		int index = StorageTestSupport.pairedDeviceIndex(app, device);
		Intent intent = new Intent(app, FileListActivity.class).putExtra("index", index);
		FileListActivity activity = Robolectric.buildActivity(FileListActivity.class, intent).setup().get();
		final StorageBrowserFragment fragment = activity.fragment;
		waitFor("the partitions", 10000, () -> names(fragment).contains("sda1"));
		tap(fragment, "sda1");
		waitFor("a.txt", 10000, () -> names(fragment).contains("a.txt"));

		// Swipe menu "rename".
		StorageBrowserFragment.showRenameDialog(fragment, names(fragment).indexOf("a.txt"));
		answerDialog("b.txt");
		waitFor("the renamed file", 10000, () -> new File(root, "sda1/b.txt").isFile() && names(fragment).contains("b.txt"));

		// Menu "new folder".
		activity.onPopupItemSelected(R.string.new_folder);
		answerDialog("Fresh");
		waitFor("the new folder", 10000, () -> new File(root, "sda1/Fresh").isDirectory() && names(fragment).contains("Fresh"));

		// Swipe menu "delete", confirmed.
		StorageBrowserFragment.deleteFiles(fragment, new java.util.ArrayList<Integer>(
				Collections.singletonList(names(fragment).indexOf("b.txt"))));
		answerDialog(null);
		waitFor("the file deleted", 10000, () -> !new File(root, "sda1/b.txt").exists() && !names(fragment).contains("b.txt"));
		assertFalse(names(fragment).contains("a.txt"));
	}
}
