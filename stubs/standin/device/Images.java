/*
 * JPEG work of the device stand-in (see DeviceStandIn): thumbnails of the images on its partitions for
 * file/get_exif_thumbnail, and the camera snapshots of its recordings.
 */
package standin.device;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import javax.imageio.ImageIO;

final class Images {

    private static final int THUMBNAIL_EDGE = 160;

    private Images() {
    }

    /** A JPEG of at most 160 px a side of the image file, or null when it is not a readable image. */
    static byte[] thumbnail(File file) {
        try {
            BufferedImage image = ImageIO.read(file);
            if (image == null) {
                return null;
            }
            double scale = Math.min(1.0, (double) THUMBNAIL_EDGE / Math.max(image.getWidth(), image.getHeight()));
            int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
            int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
            BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = small.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(image, 0, 0, w, h, null);
            g.dispose();
            return jpeg(small);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The camera's picture at a moment: a sky whose brightness follows the hour of the day, with a
     * bar whose length is the minute, as a 320x240 JPEG.
     */
    static byte[] snapshot(long timestampMs) throws IOException {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timestampMs);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int light = (int) (255 * (1 - Math.abs(hour - 12) / 12.0));
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(light / 3, light / 2, light));
        g.fillRect(0, 0, 320, 240);
        g.setColor(new Color(60, 120, 40));
        g.fillRect(0, 180, 320, 60);
        g.setColor(Color.WHITE);
        g.fillRect(10, 10, 300 * c.get(Calendar.MINUTE) / 59, 8);
        g.dispose();
        return jpeg(image);
    }

    private static byte[] jpeg(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(image, "jpg", out)) {
            throw new IOException("no JPEG writer");
        }
        return out.toByteArray();
    }
}
