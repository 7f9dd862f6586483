/*
 * Rips the three tracks of the device's Audio CD to the phone's Music folder as MP3, then ejects
 * the disc. The isrc_url preference points title lookups at the device, so each row changes to a
 * titled name once its lookup answers. One output name is taken beforehand, and after its skip the
 * other tracks must still rip. The finished files are decoded with jump3r and their tone counted,
 * to confirm each holds the right track at the chosen bit rate.
 */
package com.quavofen.ndconnect.activity;

import static com.quavofen.ndconnect.activity.StorageTestSupport.names;
import static com.quavofen.ndconnect.activity.StorageTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.preference.PreferenceManager;

import com.quavofen.ndconnect.DeviceManager;
import com.quavofen.ndconnect.FileExplorerModes;
import com.quavofen.ndconnect.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** CD rip from the device's optical drive to a phone folder (one name taken), then eject. */
@RunWith(RobolectricTestRunner.class)
public class StorageRipTest {

	/**
	 * JUnit builds a new instance for each test method, so this field is read afresh for every
	 * test.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Rule
	public final StorageTestSupport.Device dev = new StorageTestSupport.Device();

	@Test
	public void ripsTitledTracksToPhoneAndEjects() throws Exception {
		StorageTestSupport.phoneStorage(app);
		// The title lookup goes to the device stand-in, which answers for the disc in its drive.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("isrc_url", "http://" + dev.device.host() + ":" + dev.device.port()).commit();
		File phoneFolder = new File(FileExplorerModes.DEFAULT_FOLDER, "Music");
		phoneFolder.mkdirs();
		// A three-byte file already holding track 1's output name brings up the overwrite prompt.
		final File first = new File(phoneFolder, "1-Tone 440 Hz.mp3");
		Files.write(first.toPath(), new byte[] {1, 2, 3});
		int phoneIndex = StorageTestSupport.phoneIndex(DeviceManager.getInstance(app));
		int deviceIndex = StorageTestSupport.pairedDeviceIndex(app, dev.device);

		FileListActivity activity = StorageTestSupport.open(app, deviceIndex, "Audio CD");
		final StorageBrowserFragment fragment = activity.fragment;
		// Disc info, then one ISRC look-up per track renames its row.
		waitFor("the track titles", 20000, () -> names(fragment).contains("3-Tone 659 Hz.wav"));
		assertEquals(Arrays.asList("1-Tone 440 Hz.wav", "2-Tone 554 Hz.wav", "3-Tone 659 Hz.wav"), names(fragment));

		// Contextual menu "rip" on all tracks; "rip here" in the phone's Music folder at 192 kbps (row 2).
		fragment.encryptFiles(Arrays.asList(0, 1, 2));
		StorageTestSupport.pickDestination(activity, phoneIndex, "Music", 1);

		// Track 1's name is taken: "skip" keeps the old file, and the other tracks still rip.
		StorageTestSupport.answerOverwrite(false);
		final String complete = app.getString(R.string.operation_complete);
		// The message is read through the dialog's shadow; the wait ends only when the last alert
		// shown reports the operation as complete.
		waitFor("the rip to finish", 60000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& complete.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// Still three bytes: the skipped file was not rewritten.
		assertEquals(3, first.length());
		File second = new File(phoneFolder, "2-Tone 554 Hz.mp3");
		// A one-second tone of f Hz gives about f cycles, and the delta of 5 absorbs edge effects
		// of encoding and decoding.
		assertEquals(554, decodedCycles(second), 5);
		assertEquals(659, decodedCycles(new File(phoneFolder, "3-Tone 659 Hz.mp3")), 5);
		// The frame header's bit-rate index: 11 is 192 kbit/s for MPEG-1 layer III.
		assertEquals(11, (Files.readAllBytes(second.toPath())[2] & 0xf0) >> 4);

		// Eject, from the same screen's menu: the disc leaves the drive and the browser closes.
		activity.onPopupItemSelected(R.string.eject);
		waitFor("the eject", 10000, activity::isFinishing);
		assertFalse(dev.device.discInserted());
	}

	/** Decodes an MP3 with jump3r's decoder and counts the cycles of the one-second tone in it. */
	private static int decodedCycles(File mp3) throws Exception {
		File wav = new File(mp3.getPath() + ".wav");
		// An exit code of 0 from jump3r's command-line entry means the decode worked; the WAV is
		// written beside the MP3 and deleted after counting.
		assertEquals(0, new de.sciss.jump3r.Main().run(new String[] {"--quiet", "--decode", mp3.getPath(), wav.getPath()}));
		AudioInputStream in = AudioSystem.getAudioInputStream(wav);
		// 44100 frames is one second at a 44.1 kHz rate, enough to hold the whole tone.
		assertTrue(in.getFrameLength() >= 44100);
		byte[] pcm = in.readAllBytes();
		int frame = in.getFormat().getFrameSize();
		int cycles = 0;
		boolean low = false;
		// Steps one frame at a time and reads the frame's first two bytes as a little-endian
		// signed 16-bit sample; the i + 1 bound keeps that read inside the array.
		for (int i = 0; i + 1 < pcm.length; i += frame) {
			short v = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
			// A cycle counts on each rise from below -1000 to above 1000, and the gap between the
			// two thresholds stops noise near zero from adding cycles; a 440 Hz tone makes 440
			// such rises in its one second.
			if (low && v > 1000) {
				cycles++;
				low = false;
			} else if (v < -1000) {
				low = true;
			}
		}
		wav.delete();
		return cycles;
	}
}
