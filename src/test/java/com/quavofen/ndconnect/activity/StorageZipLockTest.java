/*
 * Zips, unzips, locks and unlocks a file in a phone folder whose name holds a dot, through the
 * fragment's contextual actions and dialogs. Each step waits on both the files on disk and the
 * fragment's listing, because the work runs off the main thread and the listing refreshes
 * afterwards. The last part creates a name collision for a second lock. It cancels
 * fragment.clipboardMachine while the overwrite prompt is open and checks that neither file
 * changed.
 */
package com.quavofen.ndconnect.activity;

import static com.quavofen.ndconnect.activity.StorageTestSupport.answerDialog;
import static com.quavofen.ndconnect.activity.StorageTestSupport.names;
import static com.quavofen.ndconnect.activity.StorageTestSupport.tap;
import static com.quavofen.ndconnect.activity.StorageTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;

import com.quavofen.ndconnect.DeviceManager;
import com.quavofen.ndconnect.FileExplorerModes;
import com.quavofen.ndconnect.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Zip and unzip, lock and unlock with a code, in a phone folder. */
@RunWith(RobolectricTestRunner.class)
public class StorageZipLockTest {

	@Test
	public void zipsUnzipsLocksAndUnlocks() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StorageTestSupport.phoneStorage(app);
		// A dot in the folder's name (only the archive's own name is numbered).
		final File work = new File(FileExplorerModes.DEFAULT_FOLDER, "Work.v2");
		work.mkdirs();
		Files.write(new File(work, "note.txt").toPath(), "hello".getBytes("UTF-8"));
		FileListActivity activity = StorageTestSupport.open(app, StorageTestSupport.phoneIndex(DeviceManager.getInstance(app)), "Work.v2");
		final StorageBrowserFragment fragment = activity.fragment;
		waitFor("note.txt", 5000, () -> names(fragment).contains("note.txt"));

		// Contextual menu "zip": the archive lands beside the file.
		fragment.compressFiles(new ArrayList<Integer>(Arrays.asList(names(fragment).indexOf("note.txt"))));
		// The first archive of the folder is named archive.zip.
		waitFor("the archive", 15000, () -> names(fragment).contains("archive.zip"));
		// Tapping the archive extracts it into the folder, under the archive's name.
		tap(fragment, "archive.zip");
		// archive/note.txt must hold "hello", five bytes, and the folder must be listed.
		final File extracted = new File(work, "archive/note.txt");
		waitFor("the extracted file", 15000, () -> extracted.length() == 5 && names(fragment).contains("archive"));
		// Zipping again gives a numbered archive beside the first, which stays as it was.
		byte[] first = Files.readAllBytes(new File(work, "archive.zip").toPath());
		fragment.compressFiles(new ArrayList<Integer>(Arrays.asList(names(fragment).indexOf("note.txt"))));
		waitFor("the numbered archive", 15000, () -> names(fragment).contains("archive1.zip"));
		assertArrayEquals(first, Files.readAllBytes(new File(work, "archive.zip").toPath()));

		// Contextual menu "lock" with the code typed twice: only the locked file stays.
		StorageTestSupport.lock(fragment, "note.txt", "4321");
		final File locked = new File(work, "note.txt._LF");
		// Locking replaces note.txt with note.txt._LF; all three conditions must hold together.
		waitFor("the locked file", 15000, () -> locked.isFile() && names(fragment).contains("note.txt._LF")
				&& !new File(work, "note.txt").exists());
		// The locked file must not hold the plain text.
		assertFalse(new String(Files.readAllBytes(locked.toPath()), "UTF-8").contains("hello"));

		// Contextual menu "unlock" with the code: the file is restored in place of the lock.
		fragment.showUnlockPasswordDialog(new ArrayList<Integer>(Arrays.asList(names(fragment).indexOf("note.txt._LF"))), false);
		// Types the code into the unlock dialog and presses OK.
		answerDialog("4321");
		waitFor("the unlocked file", 15000, () -> new File(work, "note.txt").isFile() && !locked.exists()
				&& names(fragment).contains("note.txt"));
		assertEquals("hello", new String(Files.readAllBytes(new File(work, "note.txt").toPath()), "UTF-8"));

		// A lock file of that name appears in the folder; locking again asks before replacing
		// it, and cancelling the task while asked leaves both files as they are.
		Files.write(locked.toPath(), "old".getBytes("UTF-8"));
		fragment.reload();
		waitFor("the old lock file", 10000, () -> names(fragment).contains("note.txt._LF"));
		StorageTestSupport.lock(fragment, "note.txt", "4321");
		waitFor("the overwrite prompt", 15000, () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.checkbox_apply_all) != null);
		// The progress dialog is captured while the prompt is up, so its closing marks the end of
		// the cancelled task.
		final Dialog progress = progressShown();
		fragment.clipboardMachine.cancel();
		waitFor("the cancelled task", 15000, () -> !progress.isShowing());
		// Both the old lock file and the plain file keep their content.
		assertEquals("old", new String(Files.readAllBytes(locked.toPath()), "UTF-8"));
		assertEquals("hello", new String(Files.readAllBytes(new File(work, "note.txt").toPath()), "UTF-8"));
	}

	/** The progress dialog shown last, still on screen. */
	private static Dialog progressShown() {
		// Keeps the last showing ProgressDialog in the order dialogs were shown, and fails if
		// there is none.
		Dialog shown = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof ProgressDialog && dialog.isShowing()) {
				shown = dialog;
			}
		}
		assertNotNull("no progress dialog", shown);
		return shown;
	}
}
