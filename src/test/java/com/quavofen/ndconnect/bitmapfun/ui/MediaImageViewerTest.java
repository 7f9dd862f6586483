/*
 * Drives ImageDetailActivity through the static list ImageEntries.items, which each test clears
 * and fills before starting the activity. The first test pages through three local PNGs, deletes
 * two of them, and follows how the saved position and the shorter list decide what later openings
 * show. The second test serves a PNG through DeviceStandIn and runs the download service by hand
 * before the image appears. The helpers write PNGs of known sizes and poll the main looper until a
 * page holds a decoded bitmap, so that widths and heights can be asserted.
 */
package com.quavofen.ndconnect.bitmapfun.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.quavofen.ndconnect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import standin.device.DeviceStandIn;

/** Full-screen images with paging, and the file actions handed back to the list. */
@RunWith(RobolectricTestRunner.class)
public class MediaImageViewerTest {

    /**
     * Writes a blank w by h ARGB_8888 bitmap as PNG. PNG is lossless, so the quality argument of
     * 100 has no effect and the decoded size equals w by h.
     */
    static File image(File dir, String name, int w, int h) throws Exception {
        File f = new File(dir, name);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return f;
    }

    /**
     * The activity's ViewPager is looked up by id on each call rather than cached, because each
     * test builds several activities.
     */
    static ViewPager pager(ImageDetailActivity activity) {
        return (ViewPager) activity.findViewById(R.id.pager);
    }

    /** Runs the main looper until the page's image view shows a decoded bitmap. */
    static Bitmap shownBitmap(ImageDetailActivity activity, int page) throws Exception {
        // Polls at most 200 rounds. Each round advances the main looper by 100 ms and then sleeps
        // 50 ms of real time, so the real wait tops out near 10 s.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // instantiateItem returns the adapter's fragment for that page. Its view can still be
            // null before creation, which the next line allows for.
            ImageDetailFragment f = (ImageDetailFragment) activity.pagerAdapter.instantiateItem(pager(activity), page);
            View v = f.getView();
            Drawable d = v == null ? null : ((RecyclingImageView) v.findViewById(R.id.imageView)).getDrawable();
            // Only a BitmapDrawable that already holds a bitmap counts. Any other drawable, or
            // none at all, keeps the loop going.
            if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
                return ((BitmapDrawable) d).getBitmap();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("page " + page + " shows no image");
    }

    @Test
    public void phoneImagesPageAndDeleteIsHandedBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getFilesDir(), "Pictures");
        dir.mkdirs();
        // as the phone browser does on a tap on b.png
        ImageEntries.items.clear();
        for (String name : new String[] { "a.png", "b.png", "c.png" }) {
            File f = image(dir, name, 64, 48);
            ImageDetailClass item = new ImageDetailClass();
            // The absolute local path together with downloaded = true marks each entry as already
            // on the phone.
            item.url = f.getAbsolutePath();
            item.size = f.length();
            item.downloaded = true;
            ImageEntries.items.add(item);
        }
        // type 0 is the value this test passes for phone images. startIndex 1 selects the second
        // entry, b.png.
        Intent intent = new Intent(app, ImageDetailActivity.class).putExtra("type", 0).putExtra("startIndex", 1);
        ActivityController<ImageDetailActivity> shown = Robolectric.buildActivity(ImageDetailActivity.class, intent).setup();
        ImageDetailActivity activity = shown.get();

        // The action bar title is the file name of the current page, so titles identify pages even
        // though all three images are the same size.
        assertEquals("b.png", activity.getActionBar().getTitle());
        assertEquals(64, shownBitmap(activity, 1).getWidth());
        // After setCurrentItem the title is read straight away, with no looper idling in between.
        pager(activity).setCurrentItem(2);
        assertEquals("c.png", activity.getActionBar().getTitle());
        assertEquals(48, shownBitmap(activity, 2).getHeight());

        // a tap shows the toolbar; delete asks, then hands the file back to the list
        activity.onClick(pager(activity));
        // The delete button is reached only after the tap above has shown the toolbar.
        activity.findViewById(R.id.deleteImageButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work that the confirm button posted before finishing is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // The test expects result code 21 and the name of the file shown when delete was pressed,
        // c.png.
        assertEquals(21, shadowOf(activity).getResultCode());
        assertEquals("c.png", shadowOf(activity).getResultIntent().getStringExtra("fileName"));
        // Three entries minus the deleted c.png leaves two.
        assertEquals(2, ImageEntries.items.size());

        // the list opens the viewer again with no start page: the saved position, now past the
        // end, shows the last image; once that is deleted too, back names the one left
        shown.pause().stop().destroy();
        Intent again = new Intent(app, ImageDetailActivity.class);
        shown = Robolectric.buildActivity(ImageDetailActivity.class, again).setup();
        ImageDetailActivity second = shown.get();
        // Worked case: the saved position 2 is past the end of the two-entry list, so the last
        // index, 1, is shown, which is b.png.
        assertEquals("b.png", second.getActionBar().getTitle());
        second.onClick(pager(second));
        second.findViewById(R.id.deleteImageButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shown.pause().stop().destroy();
        // Reuses the intent with no start page. After the second delete only a.png is left.
        ImageDetailActivity third = Robolectric.buildActivity(ImageDetailActivity.class, again).setup().get();
        // Back without a delete still hands back a file name, that of the one image shown.
        third.onBackPressed();
        assertEquals("a.png", shadowOf(third).getResultIntent().getStringExtra("fileName"));
    }

    @Test
    public void deviceImageIsDownloadedThenShown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The plug folder acts as the device's storage root, and sda1 under it as its partition.
        File root = new File(app.getFilesDir(), "plug");
        File partition = new File(root, "sda1");
        partition.mkdirs();
        File pic = image(partition, "pic.png", 80, 60);
        DeviceStandIn device = DeviceStandIn.start(root, "admin1234");
        try {
            // The issued token is embedded in the thumbnail URL below.
            String token = device.issueToken("app", "admin");
            String base = "http://" + device.host() + ":" + device.port();
            // as the device browser does: file URL, and the EXIF thumbnail as the quick preview
            ImageEntries.items.clear();
            ImageDetailClass item = new ImageDetailClass();
            item.url = base + "/sda1/pic.png";
            item.size = pic.length();
            item.downloaded = false;
            item.localPath = base + "/nextdrive.api?command_type=file&sub_command_type=get_exif_thumbnail"
                    + "&name=pic.png&target=/sda1&auth_token=" + token;
            ImageEntries.items.add(item);
            // type 1 with device_uid lets the activity work with the device rather than local
            // files.
            Intent intent = new Intent(app, ImageDetailActivity.class).putExtra("type", 1)
                    .putExtra("startIndex", 0).putExtra("device_uid", device.uuid());
            ImageDetailActivity activity = Robolectric.buildActivity(ImageDetailActivity.class, intent).setup().get();

            Intent download = null;
            // Loops until the activity asks to start a service, for up to 200 rounds of 100 ms on
            // the looper and 50 ms of sleep.
            for (int i = 0; i < 200 && download == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                download = shadowOf(app).getNextStartedService();
                Thread.sleep(50);
            }
            assertEquals(ImageDetailService.class.getName(), download.getComponent().getClassName());
            // The service intent has only been recorded, not run yet, so the entry is still marked
            // as not downloaded.
            assertFalse(ImageEntries.items.get(0).downloaded);
            // onHandleIntent runs synchronously on the test thread, so the download has finished
            // when this call returns.
            Robolectric.buildService(ImageDetailService.class, download).create().get().onHandleIntent(download);
            assertTrue(ImageEntries.items.get(0).downloaded);
            // The page ends up showing a bitmap 80 pixels wide, the width pic.png was written
            // with.
            assertEquals(80, shownBitmap(activity, 0).getWidth());
        } finally {
            // The server stops even when an assertion fails, so later tests start without it.
            device.stop();
        }
    }
}
