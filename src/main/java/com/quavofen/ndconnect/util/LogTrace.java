/*
 * Debug tracing helpers that read the caller's class name from the current thread's stack trace,
 * three frames up. Output goes to the error log under the tag "ln.nd" only when that lookup
 * throws. trace and info forward to logTrace and logTraceMessage.
 */
package com.quavofen.ndconnect.util;

import android.util.Log;

/**
 * 處裡Debug專用的Log功能
 * 
 */
public final class LogTrace {

	/**
	 * Method: A Debug Trace Method
	 */
	public final static void logTrace() {
		final String baseLogCode = "ln.nd";
		String className = "";
		try {
			className = Thread.currentThread().getStackTrace()[3].getClassName();
			if (className.indexOf("$") != -1)
				className.substring(0, className.indexOf("$"));
		} catch (Exception e) {
			Log.e(baseLogCode, className, e);
			Log.e(baseLogCode, className + "[" + "" + "][#" + 0 + "]");
		}
	}

	/**
	 * Method: A Debug Trace Method
	 */
	public final static void logTraceMessage(String message) {
		final String baseLogCode = "ln.nd";
		String className = "";
		try {
			className = Thread.currentThread().getStackTrace()[3].getClassName();
			if (className.indexOf("$") != -1)
				className.substring(0, className.indexOf("$"));
		} catch (Exception e) {
			Log.e(baseLogCode, className, e);
			Log.e(baseLogCode, className + "[" + "" + "][#" + 0 + "]" + message);
		}
	}

	public final static void trace() {
		logTrace();
	}

	public final static void info(String message) {
		logTraceMessage(message);
	}

	/**
	 * Method: A atfer Trace Method show More log detail
	 */
	public final static void logTraceDetail(String details) {
		final String basecode = "ln.nd";
		String className = "";

		try {
			className = Thread.currentThread().getStackTrace()[3].getClassName();
			if (className.indexOf("$") != -1)
				className.substring(0, className.indexOf("$"));
		} catch (Exception e) {
			Log.e(basecode, className, e);
			Log.e(basecode, className + "[" + "" + "][#" + 0 + "]" + details);
		}

	}

}
