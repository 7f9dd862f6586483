/*
 * Plays two empty tracks through MusicPlayerService.play and MediaPlaybackService, then drives
 * playback only through the pending intents of the service's foreground notification.
 * ShadowMediaPlayer is told every data source lasts 3000 ms, so a track's end is reached by
 * advancing the looper clock. The notification actions are addressed by index, 0 previous, 1 play
 * or pause, 2 next and 3 close, as the assertions after each send show.
 */
package com.quavofen.ndconnect.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** Music plays in the background, driven from its notification. */
@RunWith(RobolectricTestRunner.class)
public class MediaMusicTest {

    /**
     * 2048 zero bytes only give the file content; the shadow player takes its duration from the
     * media info provider, not from the file.
     */
    private static String track(File dir, String name) throws Exception {
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[2048]);
        out.close();
        return f.getAbsolutePath();
    }

    /**
     * Runs only tasks already due on the main looper without moving its clock, so no track reaches
     * its end during the control checks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsFolderQueueWithNotificationControls() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getFilesDir(), "Music");
        dir.mkdirs();
        String[] paths = { track(dir, "a.mp3"), track(dir, "b.mp3") };
        // Robolectric has no decoder: every track decodes as 3 s of audio.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));

        // as the phone browser does on a tap on b.mp3
        MusicPlayerService.setFolderName("Music");
        // The service's settings are static, so listener, queue, track names and device uid are
        // reset so that nothing from another test carries over; the folder name Music becomes the
        // notification text.
        MusicPlayerService.setOnChangeListener(null);
        MusicPlayerService.setQueue(null);
        MusicPlayerService.setTrackNames(null);
        MusicPlayerService.setDeviceUid(null);
        // Position 1 starts on b.mp3; play only asks for the service, so its intent is captured
        // and the service built and started by hand.
        MusicPlayerService.play(app, paths, 1);
        Intent started = shadowOf(app).getNextStartedService();
        MediaPlaybackService service = Robolectric.buildService(MediaPlaybackService.class, started)
                .create().startCommand(0, 1).get();
        idle();
        assertTrue(service.isPlaying());
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("b.mp3", shadowOf(n).getContentTitle().toString());
        assertEquals("Music", shadowOf(n).getContentText().toString());

        // notification: pause keeps the notification, play resumes
        n.actions[1].actionIntent.send();
        idle();
        assertFalse(service.isPlaying());
        // getNotificationShouldRemoved false shows that pausing did not ask for the notification
        // to be removed.
        assertFalse(shadowOf(service).getNotificationShouldRemoved());
        n.actions[1].actionIntent.send();
        idle();
        assertTrue(service.isPlaying());

        // next wraps to the first track, previous goes back
        n.actions[2].actionIntent.send();
        idle();
        // From position 1 next wraps to 0; the notification is fetched again because each track
        // change posts a new one.
        assertEquals(0, service.getPosition());
        assertTrue(service.isPlaying());
        n = shadowOf(service).getLastForegroundNotification();
        assertEquals("a.mp3", shadowOf(n).getContentTitle().toString());
        n.actions[0].actionIntent.send();
        idle();
        // Previous from position 0 wraps back to the last position, 1.
        assertEquals(1, service.getPosition());

        // the last track ends: playback stops and the notification goes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Four seconds of looper time pass the 3 s of track 1, the last in the queue, so playback
        // stops instead of wrapping and the service leaves the foreground.
        assertFalse(service.isPlaying());
        assertTrue(shadowOf(service).isForegroundStopped());

        // close from the notification after playing the first track again
        n.actions[2].actionIntent.send();
        idle();
        // Next after the end starts again from the first track; action 3 of the fresh notification
        // then stops playback and asks for the notification to be removed.
        assertTrue(service.isPlaying());
        shadowOf(service).getLastForegroundNotification().actions[3].actionIntent.send();
        idle();
        assertFalse(service.isPlaying());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
    }
}
