/*
 * Splits a mark-capable byte stream into MJPEG frames and decodes some of them into Bitmaps.
 * readFrame marks the stream and scans for boundaryMarker to measure the header in front of it. It
 * then rewinds, reads that header and takes its Content-Length. If the header has no usable value,
 * it locates altBoundaryMarker instead. Finally it rewinds again, skips the header and reads the
 * body into bodyBuffer. Every scan has to stay within the MAX_FRAME_SIZE mark limit, or reset
 * cannot return to the frame start.
 */
package com.quavofen.ndconnect.camerastream;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Properties;

@Deprecated
public class MjpegFrameReader extends DataInputStream {
	
	private byte[] boundaryMarker;	
	private byte[] altBoundaryMarker;
	private byte[] jpegHeader;
	private int contentLength;	
	
	/**
	 * Returns the number of bytes read up to and including the marker's last byte, leaving the
	 * stream just past it, or -1 after 200000 bytes with no match. A mismatch restarts matching at
	 * the marker's first byte.
	 */
	private int findMarker(DataInputStream in, byte[] marker) throws IOException {
		int pos = 0;
		int len = marker.length;
		for (int i = 0; i < 200000; i++) {
			if ((byte) in.readUnsignedByte() == marker[pos]) {
				pos++;
				if (pos == len) {
					return i + 1;
				}
			} else {
				pos = 0;
			}
		}
		return -1;
	}
	
	/**
	 * Turns findMarker's count into the header length before the marker: a 4-byte marker completed
	 * at byte 60 gives 56.
	 */
	private int findMarkerOffset(DataInputStream in, byte[] marker) throws IOException {
		int marker_i = findMarker(in, marker);
		if (marker_i < 0) {
			return -1;
		}
		return marker_i - marker.length;
	}
	
	int searchStart;
	
	/**
	 * Skips searchStart plus half of contentLength, then checks at most contentLength more bytes.
	 * For example, contentLength 1000 skips searchStart + 500, checks up to 1000 bytes and returns
	 * the absolute position just past the marker.
	 */
	private int findSecondMarker(DataInputStream in, byte[] marker) throws IOException {
		int mjpegHeaderLength = contentLength / 2;
		int frameLength = contentLength * 3 / 2;
		skipBytes(searchStart + mjpegHeaderLength);
		int pos = 0;
		int len = marker.length;
		for (int i = 0; i < frameLength - mjpegHeaderLength; i++) {
			if ((byte) in.readUnsignedByte() == marker[pos]) {
				pos++;
				if (pos == len) {
					return searchStart + mjpegHeaderLength + i + 1;
				}
			} else {
				pos = 0;
			}
		}
		return -1;
	}

	
	/**
	 * A header with no Content-Length key makes parseInt(null) throw NumberFormatException, and a
	 * malformed escape makes load throw IllegalArgumentException; readFrame catches both.
	 */
	private int parseContentLength(byte[] headerOutOfBandMaker) throws IOException {
		ByteArrayInputStream headerIn = new ByteArrayInputStream(headerOutOfBandMaker);
		Properties props = new Properties();
		props.load(headerIn);
		return Integer.parseInt(props.getProperty("Content-Length"));
	}
	
	byte[] frameBuffer;
	

	/**
	 * Frame data read after skipping the header bytes
	 */
	byte[] bodyBuffer;
	
	private static final int MAX_FRAME_SIZE = 200000;
	int lastFrameLength;
	protected MjpegFrameReader() {
		super(null);
	}
	
	int decodeInterval;
	int frameCounter;

	public Bitmap readFrame() throws IOException {
		int headerLengthToSkip = 0;
		byte[] headerOutOfBandMaker = null;
		
		mark(MAX_FRAME_SIZE);
		try {
			headerLengthToSkip = findMarkerOffset(this, boundaryMarker);
		} catch (IOException ioe) {
			reset();
			return null;
		}
		
		if (headerLengthToSkip < 0) {
			return null;
		}
		
		reset();
		
		if (frameBuffer == null || headerLengthToSkip != lastFrameLength) {
			frameBuffer = new byte[headerLengthToSkip];
		}
		
		lastFrameLength = headerLengthToSkip;
		
		readFully(frameBuffer);
		
		headerOutOfBandMaker = frameBuffer;
		
		try {
			contentLength = parseContentLength(headerOutOfBandMaker);
		} catch (NumberFormatException nfe) {
			contentLength = findSecondMarker(this, altBoundaryMarker);
			if (contentLength < 0) {
				reset();
				contentLength = findMarker(this, altBoundaryMarker);
			}
		} catch (IllegalArgumentException e) {
			contentLength = findSecondMarker(this, altBoundaryMarker);
			if (contentLength < 0) {
				reset();
				contentLength = findMarker(this, altBoundaryMarker);
			}
		} catch (IOException ioe) {
			reset();
			return null;
		}

		
		// Rewinds to the frame start, so skipBytes below passes over the header a second time
		// before the body is read.
		reset();
		
		// The bound keeps contentLength + 100 from overflowing in the size check and the
		// allocation below.
		if (contentLength < 0 || contentLength > Integer.MAX_VALUE - 100) {
			throw new IOException("Invalid Content-Length: " + contentLength);
		}
		
		if (bodyBuffer == null) {
			bodyBuffer = new byte[MAX_FRAME_SIZE];
		}
		
		if (contentLength + 100 > MAX_FRAME_SIZE) {
			bodyBuffer = new byte[contentLength + 100];
		}

		skipBytes(headerLengthToSkip);
		readFully(bodyBuffer, 0, contentLength);

		Bitmap bmFrame = null;
		
		// Only every decodeInterval-th frame is decoded, so decodeInterval must be nonzero; other
		// frames are consumed and return null.
		if (frameCounter++ % decodeInterval == 0) {
			

			byte[] output = new byte[bodyBuffer.length + jpegHeader.length];	// room for the frame data plus the inserted header
			
			System.arraycopy(boundaryMarker, 0, output, 0, boundaryMarker.length);
			
			System.arraycopy(jpegHeader, 0, output, boundaryMarker.length, jpegHeader.length);
			
			// The body's first boundaryMarker.length bytes are dropped, so output holds
			// boundaryMarker, then jpegHeader, then the rest of bodyBuffer.
			System.arraycopy(bodyBuffer, boundaryMarker.length, output, boundaryMarker.length + jpegHeader.length, bodyBuffer.length - boundaryMarker.length);
			
			bmFrame = BitmapFactory.decodeStream(new ByteArrayInputStream(output));
		} else {
			bmFrame = null;
		}
		
		return bmFrame;
	}
	
}
