/*
 * Wraps one MediaPlayer for the service and tracks its lifecycle with the preparing and prepared
 * flags. openFile resets the player, attaches the four listener objects and starts asynchronous
 * preparation. PreparedListener later sets preparing to false and prepared to true, and starts
 * playback unless holdStart is set. reset and release clear prepared, and the remaining methods
 * pass straight through to the MediaPlayer.
 */
package com.quavofen.ndconnect.musicplayer;

import android.annotation.TargetApi;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;

import java.io.IOException;

class MultiPlayer {
	
	final MediaPlaybackService service;
	
    MediaPlayer player;

    /**
     * True only between a completed asynchronous prepare and the next reset, the span in which
     * MediaPlayer accepts start and seekTo.
     */
    boolean prepared;

    /**
     * When true, PreparedListener leaves the prepared track stopped instead of calling play();
     * openFile always clears it.
     */
    boolean holdStart;

    boolean preparing;

    Handler listenerHandler;

    MediaPlayer.OnPreparedListener preparedListener;

    MediaPlayer.OnBufferingUpdateListener bufferingListener;

    MediaPlayer.OnCompletionListener completionListener;

    MediaPlayer.OnErrorListener errorListener;

    public MultiPlayer(MediaPlaybackService service) {
    	this.service = service;
        player = new MediaPlayer();
        prepared = false;
        holdStart = false;
        preparing = false;
        preparedListener = new PreparedListener(this);
        bufferingListener = new BufferingListener(this);
        completionListener = new CompletionListener(this);
        errorListener = new ErrorListener(this);
        // A partial wake lock keeps the CPU running during playback with the screen off.
        player.setWakeMode(service, PowerManager.PARTIAL_WAKE_LOCK);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void openFile(String path) {
        try {
            holdStart = false;
            // reset returns the player to the Idle state, the only state in which setDataSource is
            // accepted, so a new path can replace the old one.
            player.reset();

            player.setOnPreparedListener(preparedListener);
            player.setOnBufferingUpdateListener(bufferingListener);
            player.setOnCompletionListener(completionListener);
            player.setOnErrorListener(errorListener);

            player.setDataSource(service, Uri.parse(path));
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // prepareAsync returns at once; completion arrives through PreparedListener.
            player.prepareAsync();
            preparing = true;
            service.notifyChange("com.quavofen.ndconnect.musicplayer.preparechanged");
        } catch (IOException | IllegalArgumentException ignoredException) {
            prepared = false;
        }
    }

    public boolean isPreparing() {
        return preparing;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public void start() {
        PlayerLog.log(new Exception("MultiPlayer.start called"));
        player.start();
    }

    public void reset() {
        player.reset();
        prepared = false;
    }

    public void release() {
        reset();
        player.release();
    }

    public void pause() {
        player.pause();
    }

    public void setHandler(Handler handler) {
        listenerHandler = handler;
    }

    public long getDuration() {
        return player.getDuration();
    }

    public long getPosition() {
        return player.getCurrentPosition();
    }

    public long seekTo(long whereto) {
        // MediaPlayer takes the position in milliseconds as an int, so the long is narrowed here;
        // the requested value is returned unchanged.
        player.seekTo((int) whereto);
        return whereto;
    }

    public void setVolume(float vol) {
        player.setVolume(vol, vol);
    }

    public int getAudioSessionId() {
        return player.getAudioSessionId();
    }
}
