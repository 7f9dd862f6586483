/*
 * Opens NextCamActivity for a paired camera found by LAN discovery, with ShadowCameraStream
 * serving an RTSP stream at the discovered IP, and checks live playback, saving a snapshot and
 * opening the snapshot folder. Order matters: the activity controller is built and the layout
 * inflated once beforehand, then discovery runs, then the stream is registered and the activity
 * set up, so the discovery packet is still recent when the screen opens. The ShadowMediaPlayer
 * create listener captures the player so the test can wait on its state. tearDown pauses, stops
 * and destroys the activity before stopping the camera and clearing the launcher's stored state.
 */
package com.quavofen.ndconnect.pixi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;

import com.quavofen.ndconnect.DeviceManager;
import com.quavofen.ndconnect.FileExplorerModes;
import com.quavofen.ndconnect.LauncherTestSupport;
import com.quavofen.ndconnect.PixiTestWorld;
import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.activity.FileListActivity;
import com.quavofen.ndconnect.camerastream.NextCamActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import standin.camera.ShadowCameraStream;
import standin.device.DeviceStandIn;

/**
 * The camera page's live view: NextCamActivity plays the camera's RTSP stream on the address LAN
 * discovery found, saves a snapshot of the picture to the phone and lists the snapshot folder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCameraStream.class)
public class PixiCameraTest {
    private DeviceStandIn camera;
    private ActivityController<NextCamActivity> controller;
    /**
     * A one-slot array so the lambda given to setCreateListener can store the shadow of the player
     * the activity creates.
     */
    private final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];

    @After
    public void tearDown() {
        // Either field stays null when the test fails before assigning it.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (camera != null) {
            camera.stop();
        }
        LauncherTestSupport.cleanUp(RuntimeEnvironment.getApplication());
    }

    @Test
    public void liveViewPlaysAndSavesSnapshot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A connected Wi-Fi network is made the active one, so the app's network checks see a LAN
        // connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // the camera plug, paired (as AssociateSaveTask stores it) and found on the LAN
        camera = DeviceStandIn.start(Files.createTempDirectory("cam").toFile(), "adminpass1");
        // The same capability value is stored with the pairing below.
        camera.setCapability(0x40000L);
        DeviceManager devices = DeviceManager.getInstance(app);
        LauncherTestSupport.storePairedDevice(devices, camera, "admin", 0x40000L);
        // index is the device's position in DeviceManager's list and is the value the activity
        // reads from its extra.
        final int index = devices.indexOfDevice(camera.uuid());
        // as LauncherActivity.openNextCam opens it; the screen must open within 8 s of the
        // camera's last discovery packet (else it takes the cloud path), and the host's first
        // inflation of its views takes seconds, so that is done before
        Intent intent = new Intent(app, NextCamActivity.class).putExtra("index", index);
        ActivityController<NextCamActivity> screen = Robolectric.buildActivity(NextCamActivity.class, intent);
        LayoutInflater.from(new ContextThemeWrapper(app, R.style.AppTheme_AppCompat)).inflate(R.layout.activity_ijkplayer, null);
        // Discovery must come before the stream is registered, because the stream URL is built
        // from the IP it stores in DeviceManager.associatedList.
        PixiTestWorld.discover(camera);
        // the camera serves its stream on the address it announced
        ShadowCameraStream.addStream("rtsp://" + DeviceManager.associatedList.get(index).device.ip + ":554/nextcam", 600000, 640, 480);
        // Keeps the shadow of whichever player the activity creates, the handle waited on below.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);

        controller = screen.setup();
        final NextCamActivity activity = controller.get();
        // the window hands the video view its surface
        TextureView video = (TextureView) activity.findViewById(R.id.videoView1);
        // The test calls the view's SurfaceTextureListener itself with a new SurfaceTexture of 640
        // by 480, the step a window would take.
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 640, 480);
        LauncherTestSupport.waitFor("the stream playing", 15000,
                () -> player[0] != null && player[0].getState() == ShadowMediaPlayer.State.STARTED);
        // Once the player is STARTED the buffering indicator is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.buffering_indicator).getVisibility());

        activity.findViewById(R.id.snapshot).performClick();
        // The wait passes only when exactly one file is in the folder and the latest toast names
        // it by its path relative to DEFAULT_FOLDER.
        final File folder = new File(FileExplorerModes.DEFAULT_FOLDER, "NextDrive_Connect/Snapshot");
        final String[] saved = new String[1];
        LauncherTestSupport.waitFor("the snapshot saved and reported", 10000, () -> {
            String[] names = folder.list();
            saved[0] = names != null && names.length == 1 ? names[0] : null;
            return saved[0] != null && activity.getString(R.string.snapshot_success, "NextDrive_Connect/Snapshot/" + saved[0])
                    .equals(ShadowToast.getTextOfLatestToast());
        });
        byte[] jpeg = Files.readAllBytes(new File(folder, saved[0]).toPath());
        // The snapshot must be longer than 2 bytes and start with 0xFF 0xD8, the JPEG
        // start-of-image marker.
        assertTrue(jpeg.length > 2 && (jpeg[0] & 0xff) == 0xff && (jpeg[1] & 0xff) == 0xd8);
        // the list button browses that folder on the phone
        activity.findViewById(R.id.filelist).performClick();
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileListActivity.class.getName(), list.getComponent().getClassName());
        // The list opens the phone's own entry in DeviceManager, not the camera's, at the snapshot
        // folder's path.
        assertTrue(DeviceManager.associatedList.get(list.getIntExtra("index", -1)).device.isPhone());
        assertEquals(folder, new File(list.getStringExtra("path")));
    }
}
