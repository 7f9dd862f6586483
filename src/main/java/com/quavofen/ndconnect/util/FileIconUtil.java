/*
 * Classifies file names by the MIME type that FileUtil.getMimeType gives them, or by their suffix.
 * getIconResId wraps a bare extension into a dummy name so that it can reuse the same checks.
 */
package com.quavofen.ndconnect.util;

import com.quavofen.ndconnect.R;

/** File kinds by name (from the MIME type of the extension) and the list icon for each kind. */
public class FileIconUtil {

	/** Suffix of the encrypted archives that machine/LockTask makes. */
	private static final String LOCK_SUFFIX = "._LF";

	public static boolean isImageFile(String name) {
		return FileUtil.getMimeType(name).startsWith("image/");
	}

	public static boolean isAudioFile(String name) {
		return FileUtil.getMimeType(name).startsWith("audio/");
	}

	public static boolean isVideoMime(String name) {
		return FileUtil.getMimeType(name).startsWith("video/");
	}

	public static boolean isZipFile(String name) {
		return FileUtil.getExtension(name).equals("zip");
	}

	/**
	 * The suffix match is case-sensitive, so a name ending in lowercase "._lf" fails here.
	 */
	public static boolean isLockFile(String name) {
		return name.endsWith(LOCK_SUFFIX);
	}

	/** The drawable id of the list icon for a file extension (see FileUtil.getExtension). */
	public static Integer getIconResId(String ext) {
		// For example, the extension "zip" becomes "file.zip", a name that the name-based checks
		// accept.
		String name = "file." + ext;
		if (isImageFile(name)) {
			return R.drawable.ic_file_image;
		} else if (isAudioFile(name)) {
			return R.drawable.ic_file_audio;
		} else if (isVideoMime(name)) {
			return R.drawable.ic_file_video;
		} else if (isZipFile(name)) {
			return R.drawable.ic_file_zip;
		} else if (ext.equals("_lf")) {
			return R.drawable.ic_file_lock;
		}
		return R.drawable.ic_file;
	}
}
