/*
 * Runs rename, new folder and delete through the app's own dialogs. The first test works on sda1
 * of a paired DeviceStandIn and, after each step, polls both the device folder and the fragment's
 * names, since either can lag. The second renames in a phone folder to a name already taken and
 * expects the failure dialog, with both files' contents unchanged. Rows are always found by name,
 * so list order never matters.
 */
package com.quavofen.ndconnect.activity;

import static com.quavofen.ndconnect.activity.StorageTestSupport.answerDialog;
import static com.quavofen.ndconnect.activity.StorageTestSupport.names;
import static com.quavofen.ndconnect.activity.StorageTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.quavofen.ndconnect.DeviceManager;
import com.quavofen.ndconnect.FileExplorerModes;
import com.quavofen.ndconnect.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Rename, new folder and delete on a device and in a phone folder, through the app's dialogs. */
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
		// Types the new name into the dialog and confirms; the helper is also called with null
		// where the dialog is a plain confirmation.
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
		// a.txt was renamed earlier, so after the delete neither name is listed.
		assertFalse(names(fragment).contains("a.txt"));
	}

	@Test
	public void refusesTakenNameInPhoneFolder() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File folder = new File(FileExplorerModes.DEFAULT_FOLDER, "Notes");
		folder.mkdirs();
		Files.write(new File(folder, "memo.txt").toPath(), "memo".getBytes("UTF-8"));
		final File letter = new File(folder, "letter-final.txt");
		Files.write(letter.toPath(), "letter".getBytes("UTF-8"));
		// phoneIndex picks the phone entry; no pairing is needed for local folders.
		FileListActivity activity = StorageTestSupport.open(app, StorageTestSupport.phoneIndex(DeviceManager.getInstance(app)), "Notes");
		final StorageBrowserFragment fragment = activity.fragment;
		waitFor("memo.txt", 5000, () -> names(fragment).contains("memo.txt"));

		// Swipe menu "rename" to the name of the other file: the app says so and keeps both.
		StorageBrowserFragment.showRenameDialog(fragment, names(fragment).indexOf("memo.txt"));
		answerDialog("letter-final.txt");
		// Read straight after answering, without waiting: the refusal dialog is already shown by
		// the time answerDialog returns.
		assertEquals(app.getString(R.string.failed_to_rename), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		// The taken name still holds its own text, so nothing was overwritten.
		assertEquals("letter", new String(Files.readAllBytes(letter.toPath()), "UTF-8"));
		assertEquals("memo", new String(Files.readAllBytes(new File(folder, "memo.txt").toPath()), "UTF-8"));
	}
}
