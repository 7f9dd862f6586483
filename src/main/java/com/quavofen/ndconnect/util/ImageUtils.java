/*
 * Photo helpers. getExifOrientation turns a file's EXIF orientation tag into degrees, rotateBitmap
 * applies those degrees, and saveBitmap writes the result as a JPEG.
 */
package com.quavofen.ndconnect.util;

import java.io.FileOutputStream;
import java.io.IOException;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

/** Bitmap helpers: EXIF orientation, rotation, saving as JPEG. */
public class ImageUtils {

	/** The clockwise rotation (0, 90, 180 or 270 degrees) the EXIF data of the image asks for. */
	public static int getExifOrientation(String path) throws IOException {
		ExifInterface exif = new ExifInterface(path);
		// A missing tag reads as ORIENTATION_NORMAL, and mirrored or transposed values fall to the
		// default, so both cases give 0.
		int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			return 90;
		case ExifInterface.ORIENTATION_ROTATE_180:
			return 180;
		case ExifInterface.ORIENTATION_ROTATE_270:
			return 270;
		default:
			return 0;
		}
	}

	/** A copy of the bitmap rotated clockwise by the given degrees. */
	public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
		if (bitmap == null) {
			return null;
		}
		Matrix matrix = new Matrix();
		// createBitmap recomputes the bounds after the rotation, so turning a 400x300 bitmap by 90
		// or 270 degrees gives 300x400. Filtering smooths the resampled pixels.
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/** Writes the bitmap as a JPEG to path; false if it could not be written. */
	public static boolean saveBitmap(String path, Bitmap bitmap) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			// Uses quality 90 of 100. The compress result is returned as is, so false can also
			// mean that encoding failed.
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (out != null) {
				try {
					// The stream is closed on every path; a failure to close is only printed and
					// does not change the returned value.
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
