/*
 * Stand-in for one entry of the platform's native image decoder (libhwui): ImageDecoder.nCreate for
 * a file descriptor with its length, the form SDK 35 uses when a provider hands back an image file
 * (MediaStore thumbnails come to the app this way). The host's decoder has only the older forms of
 * this entry and decodes no descriptor; this shadow reads the descriptor as a stream, which it decodes. Name it in @Config(shadows=...).
 */
package standin.media;

import android.graphics.ImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

@Implements(ImageDecoder.class)
public class ShadowThumbnailDecoder extends ShadowImageDecoder {

    @Implementation
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
            ImageDecoder.Source source) throws IOException {
        // length is ignored: the stream reads the descriptor to its end, not just length bytes.
        return nCreate(new FileInputStream(fd), new byte[16 * 1024], preferAnimation, source);
    }
}
