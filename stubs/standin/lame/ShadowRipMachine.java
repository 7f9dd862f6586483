/*
 * Stand-in for the native library "mp3lame" (LAME through JNI, not available) that
 * com.quavofen.ndconnect.machine.RipMachine loads: a Robolectric shadow, named in
 * robolectric.properties, that supplies RipMachine's two native methods with jump3r, a Java port
 * of LAME 3.98.4 (de.sciss:jump3r). convertAudio encodes the PCM samples of a WAVE file to an MP3
 * file at the given bit rate (kbit/s) and returns 0, or -1 when the input can't be read or the
 * output can't be written; getLameVersion reports the encoder's version.
 */
package standin.lame;

import de.sciss.jump3r.lowlevel.LameEncoder;
import de.sciss.jump3r.mp3.Version;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

// Named by class name, so this compiles even while RipMachine is left out of a build.
@Implements(className = "com.quavofen.ndconnect.machine.RipMachine")
public class ShadowRipMachine {

    @Implementation
    protected String getLameVersion() {
        return new Version().getLameVersion();
    }

    /**
     * The sample rate and channel count come from the WAVE header itself (the caller passes the
     * same values); pcmLength bounds the samples read.
     */
    @Implementation
    protected int convertAudio(String inputPath, String outputPath, int pcmLength, int sampleRate,
            int channels, int bitRate) {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(
                new BufferedInputStream(new FileInputStream(new File(inputPath))));
                OutputStream out = new FileOutputStream(outputPath)) {
            LameEncoder encoder = new LameEncoder(in.getFormat(), bitRate,
                    LameEncoder.CHANNEL_MODE_AUTO, LameEncoder.QUALITY_MIDDLE, false);
            byte[] pcm = new byte[encoder.getPCMBufferSize()];
            byte[] mp3 = new byte[encoder.getMP3BufferSize()];
            long left = pcmLength > 0 ? pcmLength : Long.MAX_VALUE;
            int read;
            while (left > 0 && (read = in.read(pcm, 0, (int) Math.min(pcm.length, left))) > 0) {
                left -= read;
                int encoded = encoder.encodeBuffer(pcm, 0, read, mp3);
                out.write(mp3, 0, encoded);
            }
            out.write(mp3, 0, encoder.encodeFinish(mp3));
            encoder.close();
            return 0;
        } catch (IOException | UnsupportedAudioFileException e) {
            e.printStackTrace();
            return -1;
        }
    }
}
