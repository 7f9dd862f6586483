/*
 * Browses the phone's own storage under FileExplorerModes.DEFAULT_FOLDER in three steps. The test
 * writes a small folder tree and opens FileListActivity on the phone row through
 * StorageTestSupport.open. It then drives sorting through the popup-menu handler and navigation
 * through the back key. Every assertion reads the fragment's fileList through names, so the order
 * checked is the order the list shows.
 */
package com.quavofen.ndconnect.activity;

import static com.quavofen.ndconnect.activity.StorageTestSupport.names;
import static com.quavofen.ndconnect.activity.StorageTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.KeyEvent;

import com.quavofen.ndconnect.DeviceManager;
import com.quavofen.ndconnect.FileExplorerModes;
import com.quavofen.ndconnect.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Browsing the phone's own folders, from the screen the phone tile's "browse" opens. */
@RunWith(RobolectricTestRunner.class)
public class StorageLocalBrowserTest {

	/**
	 * Missing parent folders are made first, so a path such as Docs/b.txt can land in a fresh
	 * tree; the text is stored as UTF-8, giving b.txt two bytes and a.txt one.
	 */
	private static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	@Test
	public void browsesPhoneFoldersSortsAndGoesBack() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File root = new File(FileExplorerModes.DEFAULT_FOLDER);
		write(new File(root, "Docs/b.txt"), "bb");
		write(new File(root, "Docs/a.txt"), "a");
		new File(root, "Docs/Inner").mkdirs();
		final FileListActivity activity = StorageTestSupport.open(app, StorageTestSupport.phoneIndex(DeviceManager.getInstance(app)), "Docs");
		final StorageBrowserFragment fragment = activity.fragment;
		waitFor("Docs listed", 5000, () -> names(fragment).contains("a.txt"));
		// Both sides go through getAbsolutePath, so the check holds however currentDirectory
		// spells the path.
		assertEquals(new File(root, "Docs").getAbsolutePath(), new File(fragment.currentDirectory).getAbsolutePath());
		// Folders first, then by name once the user picks that sort in the menu.
		activity.onPopupItemSelected(R.string.sort_name_asc);
		// Inner is a folder, so it leads under both orders; only the two files swap between
		// ascending and descending.
		assertEquals(Arrays.asList("Inner", "a.txt", "b.txt"), names(fragment));
		activity.onPopupItemSelected(R.string.sort_name_desc);
		assertEquals(Arrays.asList("Inner", "b.txt", "a.txt"), names(fragment));

		// Back steps up to the folder it came from, and closes the screen at the top.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The first back shows the top phone folder again, recognised by the Docs entry in its
		// listing.
		waitFor("the phone folder again", 5000, () -> names(fragment).contains("Docs"));
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// At the top level, back finishes the activity instead of stepping up.
		assertTrue(activity.isFinishing());
	}
}
