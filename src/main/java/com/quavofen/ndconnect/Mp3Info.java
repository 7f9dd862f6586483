/*
 * Parses a WAVE header by walking its chunks. After the RIFF and WAVE tags are checked, each
 * chunk's big-endian tag and little-endian size are read. The fmt chunk fills the format fields,
 * other chunks are skipped together with their pad byte, and the data chunk ends the walk. The
 * fields keep the values of the last read call for the getters and toString.
 */
package com.quavofen.ndconnect;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the header of a RIFF/WAVE file (a ripped CD track) up to the start of its sample data:
 * the sample rate and channel count of the "fmt " chunk, and the length of the "data" chunk,
 * which read returns. The stream is left at the first sample and is not closed.
 */
public class Mp3Info {
	private int sampleRate;
	private int channels;
	private int bitsPerSample;
	private int dataLength;

	public int read(InputStream inputStream) throws IOException {
		DataInputStream in = new DataInputStream(inputStream);
		if (readTag(in) != 0x52494646 /* RIFF */) {
			throw new IOException("not a RIFF file");
		}
		// The RIFF size field is read past; the walk relies only on the individual chunk sizes.
		readLittleInt(in);
		if (readTag(in) != 0x57415645 /* WAVE */) {
			throw new IOException("not a WAVE file");
		}
		// The loop ends only at a data chunk; a stream that ends first makes readInt throw
		// EOFException.
		while (true) {
			int tag = readTag(in);
			int size = readLittleInt(in);
			if (tag == 0x666d7420 /* "fmt " */) {
				// The audio format field is read past here, and so are the byte rate and block
				// align two lines below.
				readLittleShort(in);
				channels = readLittleShort(in);
				sampleRate = readLittleInt(in);
				readLittleInt(in);
				readLittleShort(in);
				bitsPerSample = readLittleShort(in);
				// Sixteen bytes have been read, so the rest of the chunk plus its pad byte is
				// skipped: size 18 skips 2, and size 17 skips 1 + 1 = 2. A size below 16 gives a
				// count of zero or less, which skipFully ignores.
				skipFully(in, size - 16 + (size & 1));
			} else if (tag == 0x64617461 /* data */) {
				// The size is a signed int, so a data chunk above 2147483647 bytes comes back
				// negative.
				dataLength = size;
				return dataLength;
			} else {
				// Odd chunks carry one pad byte: size 7 skips 8 bytes.
				skipFully(in, size + (size & 1));
			}
		}
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public int getChannels() {
		return channels;
	}

	@Override
	public String toString() {
		return "WAVE " + sampleRate + " Hz, " + channels + " channel(s), " + bitsPerSample
				+ " bits, " + dataLength + " bytes of samples";
	}

	private static int readTag(DataInputStream in) throws IOException {
		// Read big-endian, so the four ASCII letters compare in file order against constants such
		// as 0x52494646.
		return in.readInt();
	}

	private static int readLittleInt(DataInputStream in) throws IOException {
		// Turns little-endian file order into a Java int: bytes 44 AC 00 00 give 0x0000AC44 =
		// 44100.
		return Integer.reverseBytes(in.readInt());
	}

	private static int readLittleShort(DataInputStream in) throws IOException {
		// The mask keeps the value unsigned, in 0 to 65535.
		return Short.reverseBytes(in.readShort()) & 0xffff;
	}

	private static void skipFully(DataInputStream in, int count) throws IOException {
		if (count > 0) {
			// readFully blocks until all count bytes have arrived, or throws EOFException.
			in.readFully(new byte[count]);
		}
	}
}
