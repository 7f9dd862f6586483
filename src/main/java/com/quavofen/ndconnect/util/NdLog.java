/*
 * Thin wrappers over android.util.Log, plus helpers that build tags with a fixed prefix from class
 * names. Only debug output checks Log.isLoggable; info, warn and error always write.
 */
package com.quavofen.ndconnect.util;

import android.util.Log;

// Debug messages are only printed when the tag's level is enabled,
// e.g. "adb shell setprop log.tag.<tag> DEBUG".
public class NdLog {

	/**
	 * Keeps the tag within Android's 23-character limit. With the 10-character prefix, any name
	 * longer than 13 characters is cut to 12, so "StorageDocumentUtil" becomes the prefix plus
	 * "StorageDocum", 22 characters in all.
	 */
	public static String toTag(String simpleClassTag) {
		// Android log tags are limited to 23 characters
		if (simpleClassTag.length() > 23 - prefixLength) {
			return "nextdrive_" + simpleClassTag.substring(0, 23 - prefixLength - 1);
		}
		return "nextdrive_" + simpleClassTag;
	}

	@SuppressWarnings("rawtypes")
	public static String tagFor(Class klass) {
		return toTag(klass.getSimpleName());
	}

	public static void logDebug(String tag, String message) {
		if (Log.isLoggable(tag, Log.DEBUG)) {
			Log.d(tag, message);
		}
	}

	/**
	 * The body is empty, so verbose messages are dropped.
	 */
	public static void logVerbose(String tag, String message) {
	}

	public static void logInfo(String tag, String message) {
		Log.i(tag, message);
	}

	public static void logWarn(String tag, String message) {
		Log.w(tag, message);
	}

	public static void logError(String tag, String message) {
		Log.e(tag, message);
	}

	public static void debug(String tag, String message) {
		logDebug(tag, message);
	}

	public static void info(String tag, String message) {
		logInfo(tag, message);
	}

	public static void warn(String tag, String message) {
		logWarn(tag, message);
	}

	public static void logErrorWithThrowable(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}

	private static final int prefixLength = "nextdrive_".length();
}
