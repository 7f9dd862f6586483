/*
 * Drives IjkVideoPlayerActivity under Robolectric, with no real decoder and no cast device. Each
 * test first registers media info for a data source with ShadowMediaPlayer. It then starts the
 * activity through open() with the extras a file browser passes, and moves the paused main looper
 * on with idle(). The first test serves a file over HTTP from a DeviceStandIn and checks local
 * playback, pause, seek and the controls hiding. The second uses an empty phone file whose media
 * info schedules an error.
 */
package com.quavofen.ndconnect.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.SeekBar;

import com.quavofen.ndconnect.R;
import com.totsp.server.HTTPServerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import standin.device.DeviceStandIn;

/** Videos from the device and from the phone play in the ijk player; no cast device means local play. */
@RunWith(RobolectricTestRunner.class)
public class MediaVideoPlayerTest {

    private static void idle(long ms) {
        // Runs the main-looper tasks due within ms milliseconds and moves the shadow clock on by
        // that much; timers and player callbacks that the activity posts run only here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** True when playback moves on over one second. */
    private static boolean playing(IjkVideoPlayerActivity activity) {
        // ShadowMediaPlayer reports a position that follows the shadow clock while started, so a
        // one-second idle moves it on only when playing; when paused both reads are equal and this
        // returns false.
        long before = activity.mediaPlayer.getCurrentPosition();
        idle(1000);
        return activity.mediaPlayer.getCurrentPosition() > before;
    }

    /** Starts the player with the browser's extras and gives it its surface. */
    private static IjkVideoPlayerActivity open(String name, String path, String castPath) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IjkVideoPlayerActivity.class)
                .putExtra("name", name).putExtra("path", path).putExtra("path_ijk", path)
                .putExtra("path_chromecast", castPath).putExtra("device_uid", (String) null);
        IjkVideoPlayerActivity activity = Robolectric.buildActivity(IjkVideoPlayerActivity.class, intent).setup().get();
        TextureView view = (TextureView) activity.findViewById(R.id.videoView1);
        // The surface listener is called by hand with a 1280x720 texture, and idle(10) runs what
        // the activity posts in reply; PLAYING is checked only after this.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);
        idle(10);
        return activity;
    }

    @Test
    public void deviceVideoPlaysPausesSeeksAndHidesControls() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File root = new File(app.getFilesDir(), "plug");
        new File(root, "sda1").mkdirs();
        FileOutputStream out = new FileOutputStream(new File(root, "sda1/movie.mp4"));
        out.write(new byte[4096]);
        out.close();
        DeviceStandIn device = DeviceStandIn.start(root, "admin1234");
        try {
            // as the device browser builds it: http://ip:port + the listing's url
            String url = "http://" + device.host() + ":" + device.port() + "/sda1/movie.mp4";
            // Robolectric has no decoder: the source decodes as a 90 s video
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(90000, 0));
            IjkVideoPlayerActivity activity = open("movie.mp4", url, url);

            assertEquals(PlaybackLocation.LOCAL, activity.playbackLocation);
            assertEquals(PlayerState.PLAYING, activity.playerState);
            assertTrue(playing(activity));
            // The seek bar max is the 90000 ms duration, and 90 s shows as 1:30 in minutes and
            // seconds.
            assertEquals(90000, activity.seekBar.getMax());
            assertEquals("1:30", activity.endTimeText.getText().toString());

            View play = activity.findViewById(R.id.imageView2);
            play.performClick();
            assertEquals(PlayerState.PAUSED, activity.playerState);
            assertFalse(playing(activity));
            play.performClick();
            assertTrue(playing(activity));

            SeekBar seek = activity.seekBar;
            // Progress is set before the drag because the stop-tracking handler is expected to
            // seek to it; the check after it allows the position to have moved past 45000.
            activity.seekBar.setProgress(45000);
            // the drag: start, move to 45 s, release
            SeekBarChangeListener drag = new SeekBarChangeListener(activity);
            drag.onStartTrackingTouch(seek);
            drag.onStopTrackingTouch(seek);
            idle(10);
            assertTrue(activity.mediaPlayer.getCurrentPosition() >= 45000);
            assertTrue(playing(activity));

            // controls hide 5 s after the last action; a tap shows them again
            View controls = activity.findViewById(R.id.controllers);
            // Both real time and looper time pass the 5 s mark before the controls are checked.
            Thread.sleep(5500);
            idle(10);
            assertEquals(View.INVISIBLE, controls.getVisibility());
            activity.findViewById(R.id.videoView1).dispatchTouchEvent(
                    MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            assertEquals(View.VISIBLE, controls.getVisibility());
            // no cast device: the phone's file server was not started for a hand-off
            assertNull(shadowOf(app).getNextStartedService());
        } finally {
            // Stopped in finally, so a failed assertion leaves no server running.
            device.stop();
        }
    }

    @Test
    public void phoneFileThatCannotBeDecodedShowsError() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), "broken.mp4");
        // An empty file: the shadow player takes its 90 s length and its scheduled error from the
        // media info, not from the bytes.
        new FileOutputStream(file).close();
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(90000, 0);
        broken.scheduleErrorAtOffset(10, 1, -1010); // MEDIA_ERROR_UNKNOWN / MEDIA_ERROR_UNSUPPORTED, at the first frame
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), broken);
        // as the phone browser passes it (no Wi-Fi address: no cast URL)
        IjkVideoPlayerActivity activity = open("broken.mp4", file.getAbsolutePath(), null);
        // 100 ms of looper time passes the 10 ms offset at which the error fires.
        idle(100);
        assertEquals(PlayerState.IDLE, activity.playerState);
        assertEquals(app.getString(R.string.unsupported_format), ShadowToast.getTextOfLatestToast());
    }
}
