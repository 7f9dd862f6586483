/*
 * Follows a hub recording from the motion event list into the event detail screen, using a
 * PixiTestWorld rule that holds the hub and device. The main test places a motion event 1.5 s into
 * a 3 s recording, taps the list row, and builds the detail activity from the very intent the list
 * started for a result. It then drives the surface, play, save, share, bookmark and delete
 * controls, checking each effect on files, the device and the app's notification database. Two
 * shorter tests cover a detail intent that carries no recording and recreation of the detail
 * activity.
 */
package com.quavofen.ndconnect.pixi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.quavofen.ndconnect.LauncherTestSupport;
import com.quavofen.ndconnect.PixiTestWorld;
import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.command.VideoRecordingCommands;
import com.quavofen.ndconnect.database.NotificationDbHelper;
import com.quavofen.ndconnect.provider.VideoRecordingClass;
import com.quavofen.ndconnect.util.NetworkClient;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

/** A recording opened from the motion event list plays from its event, is saved, shared, bookmarked and deleted. */
@RunWith(RobolectricTestRunner.class)
public class PixiRecordingTest {
    /**
     * The world provides the hub and device used through world.hub and world.device in each test.
     */
    @Rule
    public final PixiTestWorld world = new PixiTestWorld();

    @Before
    public void setUp() throws Exception {
        // the phone's shared storage holds the app's own folders, as on a phone
        File appFiles = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // Taking the part of the path before /Android/ makes the app's external files folder lie
        // under the external storage root, as it does on a phone.
        ShadowEnvironment.setExternalStorageDirectory(new File(appFiles.getPath().split("/Android/")[0]).toPath());
    }

    @Test
    public void recordingPlaysFromEventSavesSharesBookmarksAndDeletes() throws Exception {
        // Adds accessory pg-3, named Door and of model Pixi-G, on the hub, then pairs it in the
        // app.
        world.pairAccessory(world.hub.addPairedAccessory("pg-3", "Door", "Pixi-G"));
        // a recording the hub made a minute ago, its motion event 1.5 s into it
        long start = System.currentTimeMillis() - 60000;
        long eventId = world.device.addAccessoryEvent("pg-3", "ff01", "22", "true", start + 1500);
        File video = PixiMotionSupport.videoFile();
        // The recording lasts 3000 ms and is linked to the event, so the event sits at offset 1500
        // within it.
        long recordingId = world.device.addRecording(video, start, 3000, eventId);

        PixiMotionActivity motion = PixiMotionSupport.openList("pg-3", 1);
        PixiMotionSupport.tapRow(motion, 0);
        // The list starts the detail screen for a result. The test reads the recording, host and
        // port from that intent's extras.
        ShadowActivity.IntentForResult opened = shadowOf(motion).getNextStartedActivityForResult();
        VideoRecordingClass recording = opened.intent.getParcelableExtra("data");
        String host = opened.intent.getStringExtra("ip");
        String port = opened.intent.getStringExtra("port");
        // The shadow media player plays only data sources that have registered media info. This
        // one has a 3000 ms duration and no preparation delay, under the exact URL built from
        // host, port and the recording's path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://" + host + ":" + port + recording.url),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Built from the list's own intent, so the detail screen sees the same extras the list
        // sent.
        EventDetailActivtiy detail = Robolectric.buildActivity(EventDetailActivtiy.class, opened.intent).setup().get();
        final EventDetailFragment player = (EventDetailFragment) detail.getFragmentManager().findFragmentById(R.id.event_detail_container);

        // play: the surface comes up, the player starts at the event, not at 0
        SurfaceView surface = (SurfaceView) detail.findViewById(R.id.videoView1);
        // The fake surface holder does not fire its callbacks by itself, so surfaceCreated is
        // called by hand on each registered callback.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surface)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        detail.findViewById(R.id.imageView2).performClick(); // a tap on play/pause while the stream loads
        // The wait is on the fragment's playerState, which is set as the player starts.
        LauncherTestSupport.waitFor("playback", 5000, () -> player.playerState == PlaybackState.PLAYING);
        long position = player.mediaPlayer.getCurrentPosition();
        // Worked case: the event is 1500 ms after the recording starts, so playback begins there.
        // The upper bound of 2500 ms allows up to a second of play before the read.
        assertTrue("position " + position, position >= 1500 && position < 2500);

        // save to the phone
        detail.findViewById(R.id.textview_download).performClick();
        // The file the save button writes into, fetched before the wait so the lambda can compare
        // its length.
        final File saved = player.getRecordingFile();
        // The wait ends only when the saved file reaches the video's full length and an
        // AlertDialog is the latest dialog.
        LauncherTestSupport.waitFor("the saved recording", 10000, () -> saved.length() == video.length()
                && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(saved.toPath()));

        // share the saved file
        detail.findViewById(R.id.imageview_share).performClick();
        // Share starts a chooser whose EXTRA_INTENT wraps the SEND intent.
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared stream is the saved local copy, not the hub's URL.
        assertEquals(saved.getAbsolutePath(), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

        // bookmark: on the hub and in the phone's recording row
        detail.findViewById(R.id.imageview_bookmark).performClick();
        final NotificationDbHelper db = NotificationDbHelper.getInstance(RuntimeEnvironment.getApplication());
        // Polls the phone's bookmark rows for this device until one appears.
        LauncherTestSupport.waitFor("the bookmark", 10000, () -> db.getBookmarkedVideos(world.device.uuid()).size() == 1);
        // Asks the device itself for the recording by id, to confirm the bookmark flag was also
        // set on the hub side.
        assertTrue(new VideoRecordingCommands().getRecordingsFull(new NetworkClient(detail), world.device.uuid(),
                host, port, Collections.singletonList(recordingId)).get(0).video.bookmark);

        // delete: the detail screen removes the recording and its event, the list drops the row
        detail.findViewById(R.id.textview_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        LauncherTestSupport.waitFor("the deleted recording", 5000, () -> detail.isFinishing());
        // The test expects an action extra of 1 in the result.
        assertEquals(1, shadowOf(detail).getResultIntent().getIntExtra("action", 0));
        // The result is handed back to the list by hand, since the detail activity was built
        // separately from the list.
        shadowOf(motion).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        LauncherTestSupport.waitFor("the emptied list", 5000, () -> motion.eventListFragment.eventList.isEmpty());
        // Deleting also clears the phone's bookmark row and the notification row for the event.
        assertEquals(0, db.getBookmarkedVideos(world.device.uuid()).size());
        assertEquals(null, db.getNotificationByMsgIdAndGatewayUid(eventId, world.device.uuid()));
    }

    /** Opened with extras that carry no recording ("data"), the detail screen closes at once. */
    @Test
    public void detailWithoutRecordingCloses() {
        // Host, ip and port are given, but no "data" extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventDetailActivtiy.class)
                .putExtra("host_uid", world.device.uuid()).putExtra("ip", "127.0.0.1").putExtra("port", "80");
        // The activity is already finishing once setup returns.
        assertTrue(Robolectric.buildActivity(EventDetailActivtiy.class, intent).setup().get().isFinishing());
    }

    /** Re-created by the system (a turn of the phone), the detail screen shows its recording again. */
    @Test
    public void detailSurvivesRecreation() throws Exception {
        world.pairAccessory(world.hub.addPairedAccessory("pg-4", "Hall", "Pixi-G"));
        long start = System.currentTimeMillis() - 60000;
        long eventId = world.device.addAccessoryEvent("pg-4", "ff01", "22", "true", start + 1500);
        world.device.addRecording(PixiMotionSupport.videoFile(), start, 3000, eventId);
        PixiMotionActivity motion = PixiMotionSupport.openList("pg-4", 1);
        PixiMotionSupport.tapRow(motion, 0);
        Intent opened = shadowOf(motion).getNextStartedActivityForResult().intent;
        ActivityController<EventDetailActivtiy> detail = Robolectric.buildActivity(EventDetailActivtiy.class, opened).setup();
        // recreate destroys the activity and builds it again from its saved state, as a rotation
        // would.
        detail.recreate();
        EventDetailFragment player = (EventDetailFragment) detail.get().getFragmentManager().findFragmentById(R.id.event_detail_container);
        assertEquals(opened.getStringExtra("ip"), player.host);
        // The recreated fragment holds the same recording, compared by id with the parcel in the
        // intent.
        assertEquals(((VideoRecordingClass) opened.getParcelableExtra("data")).id, player.recording.id);
    }
}
