package com.quavofen.ndconnect.activity;

import static com.quavofen.ndconnect.activity.StorageTestSupport.answerDialog;
import static com.quavofen.ndconnect.activity.StorageTestSupport.names;
import static com.quavofen.ndconnect.activity.StorageTestSupport.waitFor;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.quavofen.ndconnect.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 4: rename, new folder and delete on a device, through the app's dialogs. */
@RunWith(RobolectricTestRunner.class)
public class StorageFileOpsTest {

	@Rule
	public final StorageTestSupport.Device dev = new StorageTestSupport.Device();

	@Test
	public void renamesCreatesFolderAndDeletesOnDevice() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		final File root = dev.root;
		FileOutputStream out = new FileOutputStream(new File(root, "sda1/a.txt"));
		out.write("hello".getBytes("UTF-8"));
		out.close();
		FileListActivity activity = StorageTestSupport.open(app, StorageTestSupport.pairedDeviceIndex(app, dev.device), "sda1");
		final StorageBrowserFragment fragment = activity.fragment;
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
