/*
 * Runs playback in the background. onCreate wires a MultiPlayer to a MediaPlayerHandler and sets
 * up a wake lock, audio focus and a CommandReceiver for the broadcast actions below.
 * onStartCommand either takes the playlist from MusicPlayerService's statics or passes other
 * intents to that receiver. position indexes the playlist, and trackIndex maps it through
 * playlistOrder to the entry that is actually opened. shouldResume is the play state that is
 * reported everywhere. A StopServiceHandler message is scheduled IDLE_DELAY ms after each command,
 * pause, unbind or end of playlist, and starting playback cancels it.
 */
package com.quavofen.ndconnect.musicplayer;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.quavofen.ndconnect.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the playlist handed over by {@link MusicPlayerService} in the background, with a
 * foreground notification offering previous, play/pause, next and close.
 */
public class MediaPlaybackService extends Service {

    /**
     * onStartCommand matches the play action directly. The command actions are registered with the
     * receiver in onCreate and also serve as notification buttons.
     */
    static final String ACTION_PLAY = "com.quavofen.ndconnect.musicplayer.play";
    static final String SERVICECMD = "com.quavofen.ndconnect.musicplayer.musicservicecommand";
    static final String NEXT_ACTION = SERVICECMD + ".next";
    static final String PREVIOUS_ACTION = SERVICECMD + ".previous";
    static final String TOGGLEPAUSE_ACTION = SERVICECMD + ".togglepause";
    static final String PAUSE_ACTION = SERVICECMD + ".pause";
    static final String NOTIFICATION_TOGGLEPAUSE_ACTION = SERVICECMD + ".notificationtogglepause";
    static final String NOTIFICATION_CLOSE_ACTION = SERVICECMD + ".notificationclose";
    public static final String PLAYSTATE_CHANGED = "com.quavofen.ndconnect.musicplayer.playstatechanged";

    private static final int NOTIFICATION_ID = 1;
    /**
     * Milliseconds of idleness (60 s) before message 0 reaches the stop handler.
     */
    private static final int IDLE_DELAY = 60000;

    MediaPlayerHandler mediaPlayerHandler;
    MultiPlayer multiPlayer;
    PowerManager.WakeLock wakeLock;
    /** 0 stops after the last track, 1 repeats the current track. */
    int repeatMode;
    /** Playback is meant to be going on (also across a media server restart). */
    boolean shouldResume;
    boolean pausedByFocusLoss;
    boolean pausedByTransientLoss;
    boolean serviceInUse;
    /**
     * Stays -1 until the first onStartCommand delivers a start id.
     */
    int serviceStartId = -1;

    private StopServiceHandler stopServiceHandler;
    private CommandReceiver commandReceiver;
    private AudioManager audioManager;
    private AudioFocusListener audioFocusListener;
    /**
     * Replaced on each play intent by the list that MusicPlayerService.play has just built.
     */
    private List<String> tracks = new ArrayList<String>();
    private int position;

    @Override
    public void onCreate() {
        super.onCreate();
        mediaPlayerHandler = new MediaPlayerHandler(this);
        stopServiceHandler = new StopServiceHandler(this);
        multiPlayer = new MultiPlayer(this);
        multiPlayer.setHandler(mediaPlayerHandler);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        // Because the lock is not reference counted, one release frees it however many times
        // acquire was called, for example once per completed track.
        wakeLock.setReferenceCounted(false);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioFocusListener = new AudioFocusListener(this);

        commandReceiver = new CommandReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(SERVICECMD);
        filter.addAction(NEXT_ACTION);
        filter.addAction(PREVIOUS_ACTION);
        filter.addAction(TOGGLEPAUSE_ACTION);
        filter.addAction(PAUSE_ACTION);
        filter.addAction(NOTIFICATION_TOGGLEPAUSE_ACTION);
        filter.addAction(NOTIFICATION_CLOSE_ACTION);
        // Unregistered in onDestroy, so the receiver lives exactly as long as the service.
        registerReceiver(commandReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        serviceStartId = startId;
        // Any start command cancels a pending idle stop. scheduleStop below rearms it, so the
        // service stays up for at least IDLE_DELAY after the last command.
        stopServiceHandler.removeCallbacksAndMessages(null);
        if (intent != null) {
            if (ACTION_PLAY.equals(intent.getAction())) {
                // The static list is shared by reference. A later MusicPlayerService.play assigns
                // a new list there and does not alter this one.
                tracks = MusicPlayerService.tracks;
                position = MusicPlayerService.startIndex;
                openCurrent();
            } else if (intent.getAction() != null || intent.hasExtra("command")) {
                commandReceiver.onReceive(this, intent);
            }
        }
        scheduleStop();
        // START_STICKY makes the system restart the service after it is killed. Such a restart can
        // deliver a null intent, which the null check above handles.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        serviceInUse = true;
        // Binding only marks the service as in use. No binder is offered.
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        serviceInUse = false;
        scheduleStop();
        // Returning true asks the system to call onRebind on the next bind.
        return true;
    }

    @Override
    public void onDestroy() {
        // Tells audio effect panels that this player's session is ending. The session id must be
        // read before multiPlayer.release() below.
        Intent i = new Intent("android.media.action.CLOSE_AUDIO_EFFECT_CONTROL_SESSION");
        i.putExtra("android.media.extra.AUDIO_SESSION", multiPlayer.getAudioSessionId());
        i.putExtra("android.media.extra.PACKAGE_NAME", getPackageName());
        sendBroadcast(i);
        multiPlayer.release();
        mediaPlayerHandler.removeCallbacksAndMessages(null);
        stopServiceHandler.removeCallbacksAndMessages(null);
        audioManager.abandonAudioFocus(audioFocusListener);
        unregisterReceiver(commandReceiver);
        // isHeld guards the release because the lock may have timed out or never been acquired.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        super.onDestroy();
    }

    public boolean isPlaying() {
        // Reports the intended state rather than the MediaPlayer's. It stays true while a track is
        // loading or while the media server restarts.
        return shouldResume;
    }

    /** Position in the playlist of the track now loaded. */
    public int getPosition() {
        return position;
    }

    private int trackIndex(int pos) {
        List<Integer> order = MusicPlayerService.playlistOrder;
        // Falls back to pos itself when no order is set or the order list is too short. Example:
        // with order [2, 0, 1], pos 0 opens track 2, and pos 5 opens track 5.
        return order != null && pos < order.size() ? order.get(pos) : pos;
    }

    private void openCurrent() {
        // An empty playlist opens nothing, so play() on it only requests audio focus.
        if (tracks.isEmpty()) {
            return;
        }
        multiPlayer.openFile(tracks.get(trackIndex(position)));
    }

    /**
     * Starts or resumes the loaded track; an unprepared track starts once prepared.
     */
    public void play() {
        // Focus is requested on every call, including while the track is still preparing.
        audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        if (multiPlayer.isPrepared()) {
            multiPlayer.start();
            // fade up from the volume a focus gain left (0) or a duck left (0.2)
            mediaPlayerHandler.removeMessages(5);
            mediaPlayerHandler.sendEmptyMessage(6);
            shouldResume = true;
            // Playing cancels the idle stop, so IDLE_DELAY never stops the service in the middle
            // of a track.
            stopServiceHandler.removeCallbacksAndMessages(null);
            // Running in the foreground with this notification keeps the service alive while it
            // plays.
            startForeground(NOTIFICATION_ID, buildNotification());
            notifyChange(PLAYSTATE_CHANGED);
        } else if (!multiPlayer.isPreparing()) {
            // The track is opened again only when no prepare is under way, so repeated play()
            // calls during loading do not start overlapping opens.
            openCurrent();
        }
    }

    public void pause() {
        pausePlayback(true);
    }

    /**
     * Pauses; with removeNotification false the notification stays (showing play) so the user
     * can resume from it.
     */
    public void pausePlayback(boolean removeNotification) {
        // Does nothing when not playing, so a repeated pause neither reschedules the stop nor
        // broadcasts again.
        if (isPlaying()) {
            multiPlayer.pause();
            shouldResume = false;
            if (removeNotification) {
                stopForeground(true);
            } else {
                // shouldResume is already false at this point, so the rebuilt notification shows
                // the play icon and is not ongoing. stopForeground(false) keeps it on screen.
                stopForeground(false);
                ((android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                        .notify(NOTIFICATION_ID, buildNotification());
            }
            notifyChange(PLAYSTATE_CHANGED);
            scheduleStop();
        }
    }

    public void seek(long pos) {
        // Seeks are dropped while no track is prepared.
        if (multiPlayer.isPrepared()) {
            multiPlayer.seekTo(pos);
        }
    }

    /**
     * Moves to the next track. At the end of the playlist a user request (force) wraps to the
     * first track; the end of the last track stops playback.
     */
    public void moveToNext(boolean force) {
        if (tracks.isEmpty()) {
            return;
        }
        // Example with 3 tracks at position 2: force wraps to 0, while a track ending on its own
        // stops playback and leaves position at 2.
        if (position >= tracks.size() - 1) {
            if (!force) {
                shouldResume = false;
                // Playback ends here: the player is reset, the notification removed, listeners
                // told and the idle stop scheduled.
                multiPlayer.reset();
                stopForeground(true);
                notifyChange(PLAYSTATE_CHANGED);
                scheduleStop();
                return;
            }
            position = 0;
        } else {
            // position counts playlist slots, and trackIndex turns it into the list entry that is
            // opened.
            position++;
        }
        openCurrent();
    }

    public void previousTrack() {
        if (tracks.isEmpty()) {
            return;
        }
        // Wraps backwards, so from 0 it goes to the last slot (size 3 gives 2). Unlike moveToNext,
        // it never stops at the start.
        position = position > 0 ? position - 1 : tracks.size() - 1;
        openCurrent();
    }

    /**
     * Broadcasts the change (".metachanged", ".preparechanged", ".playstatechanged") and tells
     * the front end's listener.
     */
    public void notifyChange(String what) {
        Intent i = new Intent(what);
        i.putExtra("position", position);
        i.putExtra("playing", isPlaying());
        // The track extra is left out for an empty playlist, because getTrackName would index into
        // an empty list.
        if (!tracks.isEmpty()) {
            i.putExtra("track", MusicPlayerService.getTrackName(trackIndex(position)));
        }
        sendBroadcast(i);
        // Runs on the calling thread. MusicPlayerService skips the call when no listener is set.
        MusicPlayerService.notifyListener(what);
    }

    private void scheduleStop() {
        stopServiceHandler.removeCallbacksAndMessages(null);
        // Pending stops are cleared first, so only one stop message is ever queued and its delay
        // counts from now.
        stopServiceHandler.sendEmptyMessageDelayed(0, IDLE_DELAY);
    }

    private PendingIntent commandIntent(String action) {
        Intent i = new Intent(action).setPackage(getPackageName());
        // Using the action's hash as request code gives each button its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes an existing one instead of adding another. setPackage
        // keeps delivery inside this app.
        return PendingIntent.getBroadcast(this, action.hashCode(), i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private android.app.Notification buildNotification() {
        // The play/pause button and the ongoing flag follow isPlaying(), so the notification must
        // be rebuilt after every state change.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(MusicPlayerService.getTrackName(trackIndex(position)))
                .setContentText(MusicPlayerService.folderName)
                .setOngoing(isPlaying())
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.music_previous),
                        commandIntent(PREVIOUS_ACTION))
                .addAction(isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        getString(isPlaying() ? R.string.music_pause : R.string.music_play),
                        commandIntent(NOTIFICATION_TOGGLEPAUSE_ACTION))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.music_next),
                        commandIntent(NEXT_ACTION))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.music_close),
                        commandIntent(NOTIFICATION_CLOSE_ACTION));
        return builder.build();
    }
}
