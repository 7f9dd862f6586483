// Stand-in for IMediaPlayer of ijkplayer (tv.danmaku.ijk.media.player; not served by any registry).
package tv.danmaku.ijk.media.player;

/** A media player as its listeners see it. */
public interface IMediaPlayer {

    /**
     * Unlike ijkplayer's interface, this one declares no start, pause, seekTo or listener setters.
     */
    long getDuration();

    long getCurrentPosition();

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnBufferingUpdateListener {
        void onBufferingUpdate(IMediaPlayer mp, int percent);
    }

    interface OnSeekCompleteListener {
        void onSeekComplete(IMediaPlayer mp);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }
}
