/*
 * Stand-in for the camera's live video stream as the phone's media player meets it (the camera is
 * a device and the host's player decodes nothing): Robolectric's media player shadow, which prepares
 * and plays a registered data source, here also reports the frame size of the stream registered
 * for the player's source, as a phone's player reads it from the stream. Register a stream with
 * addStream and name this class in @Config(shadows=...).
 */
package standin.camera;

import android.media.MediaPlayer;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaPlayer.class)
public class ShadowCameraStream extends ShadowMediaPlayer {
    private static final Map<DataSource, int[]> sizes = new HashMap<DataSource, int[]>();

    /** A stream at the URL, preparing at once and lasting durationMs, of width x height frames. */
    public static void addStream(String url, int durationMs, int width, int height) {
        DataSource source = DataSource.toDataSource(url);
        addMediaInfo(source, new MediaInfo(durationMs, 0));
        sizes.put(source, new int[]{width, height});
    }

    @Override
    @Implementation
    protected int getVideoWidth() {
        int[] size = size();
        return size == null ? super.getVideoWidth() : size[0];
    }

    @Override
    @Implementation
    protected int getVideoHeight() {
        int[] size = size();
        return size == null ? super.getVideoHeight() : size[1];
    }

    /** The frame size is known once the player has read the stream (prepared). */
    private int[] size() {
        return isPrepared() && getDataSource() != null ? sizes.get(getDataSource()) : null;
    }
}
