/*
 * Checks that locking a device file with a code replaces it by an unreadable "._LF" file. note.txt
 * holding "hello" is written to sda1, the list opens there and the "lock" menu is run with code
 * 4321. The test then steers the main looper one task at a time and waits for the local download
 * to hold the file. Finally it polls until only note.txt._LF is on the device and listed, and
 * checks its bytes don't contain the text.
 */
package com.quavofen.ndconnect.activity;

import static com.quavofen.ndconnect.activity.StorageTestSupport.names;
import static com.quavofen.ndconnect.activity.StorageTestSupport.waitFor;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Locking a file of the device's storage with a code. */
@RunWith(RobolectricTestRunner.class)
public class StorageDeviceLockTest {

	@Rule
	public final StorageTestSupport.Device dev = new StorageTestSupport.Device();

	@Test
	public void locksAFileOfTheDevice() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Sets up the phone storage the lock flow downloads into.
		StorageTestSupport.phoneStorage(app);
		final File disk = new File(dev.root, "sda1");
		Files.write(new File(disk, "note.txt").toPath(), "hello".getBytes("UTF-8"));
		FileListActivity activity = StorageTestSupport.open(app, StorageTestSupport.pairedDeviceIndex(app, dev.device), "sda1");
		final StorageBrowserFragment fragment = activity.fragment;
		waitFor("note.txt", 10000, () -> names(fragment).contains("note.txt"));

		// Contextual menu "lock" with the code typed twice. The main thread is slow to come back
		// (its looper runs only the answer): the download reports progress before its dialog is made.
		StorageTestSupport.lock(fragment, "note.txt", "4321");
		shadowOf(Looper.getMainLooper()).runOneTask();
		File download = new File(app.getExternalCacheDir(), "note.txt");
		// Polls up to 500 × 20 ms, that is 10 s, until the cache copy holds all 5 bytes of
		// "hello".
		for (int i = 0; i < 500 && download.length() < 5; i++) {
			Thread.sleep(20);
		}
		// A further 200 ms before waitFor starts idling the main looper again.
		Thread.sleep(200);

		// Only the locked file stays on the device, and it does not hold the text in the clear.
		final File locked = new File(disk, "note.txt._LF");
		waitFor("the locked file", 15000, () -> locked.isFile() && !new File(disk, "note.txt").exists()
				&& names(fragment).contains("note.txt._LF"));
		// Decoded as UTF-8; the plain text must not appear anywhere in the locked file.
		assertFalse(new String(Files.readAllBytes(locked.toPath()), "UTF-8").contains("hello"));
	}
}
