/*
 * Checks that the phone file list loads an upright thumbnail: a 480x240 JPEG tagged EXIF rotate-90
 * is written under DEFAULT_FOLDER and inserted into the MediaStoreStandIn provider. The list
 * opened on the phone entry must start ThumbLoaderService with that file's path; the test runs the
 * service by hand with ShadowThumbnailDecoder installed. It then waits for the fragment's cached
 * bitmap, which must be 240 wide and 480 high, the same object the row's icon shows.
 */
package com.quavofen.ndconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.quavofen.ndconnect.activity.FileListActivity;
import com.quavofen.ndconnect.activity.FileListFragment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.media.MediaStoreStandIn;
import standin.media.ShadowThumbnailDecoder;

/**
 * Thumbnails of the phone's file list: the list starts ThumbLoaderService for a picture it has no
 * thumbnail of, and the service's thumbnail, turned upright by the picture's EXIF orientation,
 * replaces the row's icon.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowThumbnailDecoder.class)
public class SettingsThumbnailTest {

	@Test
	public void phoneListShowsUprightThumbnail() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// a 480x240 picture (no larger than a mini thumbnail) taken with the phone turned (EXIF: rotate 90)
		File photo = new File(FileExplorerModes.DEFAULT_FOLDER, "IMG_0002.jpg");
		// Creates the folder chain, which the fresh test storage need not have.
		photo.getParentFile().mkdirs();
		// All-black pixels; only the size and the orientation tag matter to the checks.
		ImageIO.write(new BufferedImage(480, 240, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		ExifInterface exif = new ExifInterface(photo.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		// Writes the orientation tag into the file on disk.
		exif.saveAttributes();
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DATA, photo.getPath());
		app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);

		// As the phone tile's "browse" opens the list (OpenFileListPlainClickListener).
		DeviceManager deviceManager = DeviceManager.getInstance(app);
		// No paired plugs remain; the scan below assumes refresh still lists a phone entry and
		// would throw past the end otherwise.
		deviceManager.clearStorage();
		deviceManager.refresh();
		int phone = 0;
		while (!DeviceManager.associatedList.get(phone).device.isPhone()) {
			phone++;
		}
		FileListActivity list = Robolectric.buildActivity(FileListActivity.class,
				new Intent(app, FileListActivity.class).putExtra("index", phone)).setup().get();
		final FileListFragment fragment = (FileListFragment) list.getFragmentManager().findFragmentByTag("browser");
		// item_icon exists once a row has been bound, which happens after the list's off-thread
		// load.
		SettingsTestSupport.waitFor("the picture listed", 5000, () -> list.findViewById(R.id.item_icon) != null);
		// Robolectric only records the start; the test checks it names ThumbLoaderService and this
		// picture's path.
		Intent load = shadowOf(app).getNextStartedService();
		assertEquals(ThumbLoaderService.class.getName(), load.getComponent().getClassName());
		assertEquals(photo.getPath(), load.getStringExtra("path"));

		Robolectric.buildService(ThumbLoaderService.class, load).create().startCommand(0, 1);
		SettingsTestSupport.waitFor("the thumbnail", 10000, () -> fragment.getCachedBitmap(photo.getPath()) != null);
		Bitmap thumb = fragment.getCachedBitmap(photo.getPath());
		// Rotating the 480x240 image by 90 degrees swaps the sides: width 240, height 480; an
		// unrotated result would fail both checks.
		assertEquals(240, thumb.getWidth());
		assertEquals(480, thumb.getHeight());
		ImageView shown = (ImageView) list.findViewById(R.id.item_icon);
		// assertSame demands the very cached Bitmap object in the ImageView, not an equal one.
		assertSame(thumb, ((BitmapDrawable) shown.getDrawable()).getBitmap());
	}
}
