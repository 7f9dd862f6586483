/*
 * Taps each kind of file in the device's sda1 listing and checks where it goes. Images start
 * ImageDetailActivity for a result, with ImageEntries filled from the folder's images, and music
 * starts MediaPlaybackService. Video starts IjkVideoPlayerActivity with a URL, a file ending in
 * ._LF asks for a code and opens once downloaded to the external cache, and a zip is extracted in
 * place. The archive and the locked file are both built beforehand with MinizipWrapper, so the app
 * reads its own format. Viewer results are fed back by hand with receiveResult, using result code
 * 21 and a fileName extra that the fragment acts on as a deletion.
 */
package com.quavofen.ndconnect.activity;

import static com.quavofen.ndconnect.activity.StorageTestSupport.names;
import static com.quavofen.ndconnect.activity.StorageTestSupport.tap;
import static com.quavofen.ndconnect.activity.StorageTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.quavofen.ndconnect.MinizipWrapper;
import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.bitmapfun.ui.ImageDetailActivity;
import com.quavofen.ndconnect.bitmapfun.ui.ImageEntries;
import com.quavofen.ndconnect.musicplayer.MediaPlaybackService;
import com.quavofen.ndconnect.videoplayer.IjkVideoPlayerActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Opening files of a device from its browser: image, music, video, zip and locked file. */
@RunWith(RobolectricTestRunner.class)
public class StorageOpenFileTest {

	@Rule
	public final StorageTestSupport.Device dev = new StorageTestSupport.Device();

	@Test
	public void opensEachKindOfFile() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StorageTestSupport.phoneStorage(app);
		File disk = new File(dev.root, "sda1");
		for (String name : new String[] {"a.jpg", "b.jpg", "song.mp3", "clip.mp4"}) {
			Files.write(new File(disk, name).toPath(), name.getBytes("UTF-8"));
		}
		// An archive, and a file locked with the code 1234, both made by the app's zip class.
		File work = Files.createTempDirectory("sb-open-src").toFile();
		Files.write(new File(work, "inner.txt").toPath(), "unzipped".getBytes("UTF-8"));
		Files.write(new File(work, "secret.jpg").toPath(), "locked".getBytes("UTF-8"));
		MinizipWrapper zip = new MinizipWrapper();
		// Each archive is created, filled and closed before the next createZip begins; the null
		// code leaves pack.zip unlocked, while secret.jpg._LF is written with the code 1234.
		zip.createZip(new File(disk, "pack.zip").getPath());
		zip.addFileToZip(new File(work, "inner.txt").getPath(), "inner.txt", null);
		zip.closeZipFile();
		zip.createZip(new File(disk, "secret.jpg._LF").getPath());
		zip.addFileToZip(new File(work, "secret.jpg").getPath(), "secret.jpg", "1234");
		zip.closeZipFile();

		FileListActivity activity = StorageTestSupport.open(app, StorageTestSupport.pairedDeviceIndex(app, dev.device), "sda1");
		final StorageBrowserFragment fragment = activity.fragment;
		waitFor("the files", 10000, () -> names(fragment).contains("secret.jpg._LF"));
		ShadowActivity screen = shadowOf(activity);

		// An image opens the viewer over the folder's images, at the one tapped.
		tap(fragment, "b.jpg");
		ShadowActivity.IntentForResult viewer = screen.getNextStartedActivityForResult();
		assertEquals(ImageDetailActivity.class.getName(), viewer.intent.getComponent().getClassName());
		// startIndex falls back to -1, so a missing extra fails at the get below instead of
		// passing.
		int shown = viewer.intent.getIntExtra("startIndex", -1);
		// Only a.jpg and b.jpg count as images; secret.jpg._LF is not one of them.
		assertEquals(2, ImageEntries.items.size());
		assertTrue(ImageEntries.items.get(shown).url.endsWith("/sda1/b.jpg"));
		// The viewer deletes a file the listing no longer shows (removed elsewhere, then
		// refreshed): no other row is touched.
		new File(disk, "b.jpg").delete();
		fragment.reload();
		waitFor("the refreshed listing", 10000, () -> !names(fragment).contains("b.jpg"));
		screen.receiveResult(viewer.intent, 21, new Intent().putExtra("fileName", "b.jpg"));
		// The fixed sleep and the idle give any deletion the result might start time to finish
		// before the folder is counted.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		// Without b.jpg the folder holds a.jpg, song.mp3, clip.mp4, pack.zip and secret.jpg._LF,
		// so five entries show that the result for a missing row deleted nothing else.
		assertEquals(5, disk.list().length);
		// Deleting the file shown acts on its own row.
		tap(fragment, "a.jpg");
		screen.receiveResult(screen.getNextStartedActivityForResult().intent, 21, new Intent().putExtra("fileName", "a.jpg"));
		waitFor("a.jpg deleted", 10000, () -> !new File(disk, "a.jpg").exists() && !names(fragment).contains("a.jpg"));
		// Removing a.jpg leaves four of those five.
		assertEquals(4, disk.list().length);

		// Music plays in the player service; a video opens the player on the file's URL.
		tap(fragment, "song.mp3");
		Intent play = shadowOf(app).getNextStartedService();
		assertEquals(MediaPlaybackService.class.getName(), play.getComponent().getClassName());
		assertEquals("com.quavofen.ndconnect.musicplayer.play", play.getAction());
		tap(fragment, "clip.mp4");
		Intent video = screen.getNextStartedActivity();
		assertEquals(IjkVideoPlayerActivity.class.getName(), video.getComponent().getClassName());
		// The expected path joins fragment.filterText and fragment.previousFilterText with the
		// scheme and the file's path on the partition.
		assertEquals("http://" + fragment.filterText + ":" + fragment.previousFilterText + "/sda1/clip.mp4",
				video.getStringExtra("path"));

		// A locked file asks for its code, then opens unlocked in the viewer. The main thread is
		// slow to come back (its looper runs only the answer): the download reports progress
		// before its dialog is made.
		while (screen.getNextStartedActivity() != null) {
		}
		// The folder also holds a file of the unlocked name: opening leaves it as it is.
		Files.write(new File(disk, "secret.jpg").toPath(), "keep".getBytes("UTF-8"));
		// Reloading makes the listing pick up the new secret.jpg, which the wait below confirms.
		fragment.reload();
		waitFor("the file of the unlocked name", 10000, () -> names(fragment).contains("secret.jpg"));
		tap(fragment, "secret.jpg._LF");
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog code = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) code.findViewById(R.id.edittext_input)).setText("1234");
		code.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// runOneTask runs only the task the OK click posted and leaves later main-thread work
		// queued, which keeps the main thread behind the download.
		shadowOf(Looper.getMainLooper()).runOneTask();
		File download = new File(app.getExternalCacheDir(), "secret.jpg._LF");
		// Polls in 20 ms steps, at most 500 times (ten seconds), until the cached download is as
		// long as the source file.
		for (int i = 0; i < 500 && download.length() < new File(disk, "secret.jpg._LF").length(); i++) {
			Thread.sleep(20);
		}
		Thread.sleep(200);
		// peek waits without consuming, so the get that follows still finds the viewer's intent.
		waitFor("the unlocked image", 15000, () -> screen.peekNextStartedActivity() != null);
		assertEquals(ImageDetailActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
		// Here the first entry's url is a local file path, so its content can be read directly.
		File unlocked = new File(ImageEntries.items.get(0).url);
		assertEquals("locked", new String(Files.readAllBytes(unlocked.toPath()), "UTF-8"));
		assertEquals("keep", new String(Files.readAllBytes(new File(disk, "secret.jpg").toPath()), "UTF-8"));

		// A zip is extracted into the folder it lies in.
		tap(fragment, "pack.zip");
		final File inner = new File(disk, "inner.txt");
		// inner.txt held "unzipped", eight bytes, so a length of 8 means the extraction finished.
		waitFor("the extracted file", 15000, () -> inner.length() == 8 && names(fragment).contains("inner.txt"));
	}
}
