// Stand-in for IjkMediaPlayer of ijkplayer (tv.danmaku.ijk.media.player; native FFmpeg player, not served): plays through android.media.MediaPlayer.
package tv.danmaku.ijk.media.player;

import android.media.MediaPlayer;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The ijkplayer API over the platform player. Options are kept by category and name; of them only
 * "start-on-prepared" (player category) changes behaviour here: when it is not 0 the player starts
 * itself once prepared, as ijkplayer does. Frame rates come from the platform player's metrics.
 */
public class IjkMediaPlayer implements IMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_SWS = 3;
    public static final int OPT_CATEGORY_PLAYER = 4;

    private final MediaPlayer player = new MediaPlayer();
    private final Map<String, Object> options = new HashMap<String, Object>();
    private OnPreparedListener onPreparedListener;
    /**
     * Start time of the current playing stretch, 0 while not playing; this clock exists only in
     * this stub and feeds the frame rates.
     */
    private long playStartedAt;
    private long playedMillis;

    public IjkMediaPlayer() {
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(IjkMediaPlayer.this);
                }
                Object startOnPrepared = options.get(OPT_CATEGORY_PLAYER + ":start-on-prepared");
                // Any value other than "0", whether a number or a string, counts as on, and an
                // unset option also starts playback, as ijkplayer does with its default of 1.
                if (startOnPrepared == null || !"0".equals(String.valueOf(startOnPrepared))) {
                    start();
                }
            }
        });
    }

    public void setOption(int category, String name, long value) {
        options.put(category + ":" + name, value);
    }

    public void setOption(int category, String name, String value) {
        options.put(category + ":" + name, value);
    }

    public void setSurface(Surface surface) {
        player.setSurface(surface);
    }

    public void setDisplay(SurfaceHolder holder) {
        player.setDisplay(holder);
    }

    public void setDataSource(String path) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        player.setDataSource(path);
    }

    public void prepareAsync() throws IllegalStateException {
        player.prepareAsync();
    }

    public void start() throws IllegalStateException {
        player.start();
        if (playStartedAt == 0) {
            playStartedAt = SystemClock.elapsedRealtime();
        }
    }

    public void pause() throws IllegalStateException {
        player.pause();
        stopClock();
    }

    public void stop() throws IllegalStateException {
        player.stop();
        stopClock();
    }

    public void seekTo(long msec) throws IllegalStateException {
        // The long position is narrowed to int because the platform player takes an int.
        player.seekTo((int) msec);
    }

    public void reset() {
        player.reset();
        stopClock();
        playedMillis = 0;
    }

    public void release() {
        player.release();
        stopClock();
    }

    private void stopClock() {
        if (playStartedAt != 0) {
            playedMillis += SystemClock.elapsedRealtime() - playStartedAt;
            playStartedAt = 0;
        }
    }

    public int getVideoWidth() {
        return player.getVideoWidth();
    }

    public int getVideoHeight() {
        return player.getVideoHeight();
    }

    @Override
    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return player.getDuration();
    }

    /** Frames the platform player decoded per second of playing time (0 when it reports none). */
    public float getVideoDecodeFramesPerSecond() {
        return framesPerSecond(false);
    }

    /** Frames shown (decoded minus dropped) per second of playing time (0 when it reports none). */
    public float getVideoOutputFramesPerSecond() {
        return framesPerSecond(true);
    }

    /**
     * Unlike ijkplayer, which reads the current rates from its native player, these are averages
     * over all playing time since the last reset. For example, 300 frames over 10000 ms of play
     * give 30. Time spent paused or stopped is left out by stopClock.
     */
    private float framesPerSecond(boolean shownOnly) {
        long played = playedMillis + (playStartedAt == 0 ? 0 : SystemClock.elapsedRealtime() - playStartedAt);
        PersistableBundle metrics = player.getMetrics();
        if (metrics == null || played <= 0) {
            return 0f;
        }
        long frames = metrics.getInt(MediaPlayer.MetricsConstants.FRAMES, 0);
        if (shownOnly) {
            frames -= metrics.getInt(MediaPlayer.MetricsConstants.FRAMES_DROPPED, 0);
        }
        return frames * 1000f / played;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(final OnCompletionListener listener) {
        player.setOnCompletionListener(listener == null ? null : new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopClock();
                listener.onCompletion(IjkMediaPlayer.this);
            }
        });
    }

    public void setOnBufferingUpdateListener(final OnBufferingUpdateListener listener) {
        player.setOnBufferingUpdateListener(listener == null ? null : new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                listener.onBufferingUpdate(IjkMediaPlayer.this, percent);
            }
        });
    }

    public void setOnSeekCompleteListener(final OnSeekCompleteListener listener) {
        player.setOnSeekCompleteListener(listener == null ? null : new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                listener.onSeekComplete(IjkMediaPlayer.this);
            }
        });
    }

    public void setOnErrorListener(final OnErrorListener listener) {
        player.setOnErrorListener(listener == null ? null : new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return listener.onError(IjkMediaPlayer.this, what, extra);
            }
        });
    }
}
