/*
 * Checks that the storage browser lists a paired device's partitions, re-sorts them by name, and
 * descends into a partition and then a folder. The test writes a 1234-byte file under sda1/Music
 * in the device root that the rule provides, then opens the file list for that device. Listing
 * runs asynchronously, so after each tap the test polls the fragment's fileList through waitFor
 * before asserting.
 */
package com.quavofen.ndconnect.activity;

import static com.quavofen.ndconnect.activity.StorageTestSupport.names;
import static com.quavofen.ndconnect.activity.StorageTestSupport.tap;
import static com.quavofen.ndconnect.activity.StorageTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;

import com.quavofen.ndconnect.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Browsing a device's storage, from the screen the launcher's plug tile opens. */
@RunWith(RobolectricTestRunner.class)
public class StorageDeviceBrowserTest {

	@Rule
	public final StorageTestSupport.Device dev = new StorageTestSupport.Device();

	@Test
	public void listsPartitionsFoldersAndStorageBar() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// mkdirs creates sda1 and Music in one call, so the partition shows as a row and Music as
		// a folder inside it.
		new File(dev.root, "sda1/Music").mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dev.root, "sda1/Music/song.txt"));
		// The size is 1234 zero bytes so that the listed size asserted at the end can be traced
		// back to this write.
		out.write(new byte[1234]);
		out.close();
		// Pairs the device in the app and opens FileListActivity at the index it was paired under.
		// The fragment is captured once and reused for every later check.
		FileListActivity activity = StorageTestSupport.open(app, StorageTestSupport.pairedDeviceIndex(app, dev.device));
		final StorageBrowserFragment fragment = activity.fragment;
		// Two storages: the disk and the audio disc, one row each.
		waitFor("the partitions", 10000, () -> names(fragment).contains("sda1"));
		assertEquals(2, fragment.fileList.size());
		// sorted by name, "Audio CD" comes first; a tap still opens the partition of its row
		activity.onPopupItemSelected(R.string.sort_name_asc);
		assertEquals("Audio CD", fragment.fileList.get(0).name);

		tap(fragment, "sda1");
		waitFor("the partition's root", 10000, () -> names(fragment).contains("Music"));
		// The partition label in the storage bar names sda1, which shows the tap found its row by
		// name even after sorting moved it from index 0 to 1.
		assertEquals("sda1", ((TextView) fragment.storageInfo.findViewById(R.id.partition_name)).getText().toString());
		tap(fragment, "Music");
		waitFor("Music listed", 10000, () -> names(fragment).contains("song.txt"));
		// currentDirectory is relative to the partition, with leading and trailing slashes. The
		// file's remotePath, checked below, still carries the /sda1 prefix.
		assertEquals("/Music/", fragment.currentDirectory);
		assertEquals(1234, fragment.fileList.get(0).size);
		assertTrue(fragment.fileList.get(0).remotePath.endsWith("/sda1/Music/song.txt"));
	}
}
