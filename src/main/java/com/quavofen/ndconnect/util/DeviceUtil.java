/*
 * Answers platform feature questions by comparing the running API level with fixed thresholds.
 * Every level-based check goes through atLeast, either directly or through isHoneycombOrLater,
 * isKitKatOrAbove, isLollipopOrAbove or isHostDevice, so checks sharing one threshold always
 * agree. Only needsConnectionClose, which is constant, and isTablet, which reads the screen size,
 * ignore the level.
 */
package com.quavofen.ndconnect.util;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

/**
 * Checks of what the phone's platform offers, by API level. Callers ask under several names
 * for the same few levels; each name answers the check its callers guard.
 */
public class DeviceUtil {

	/**
	 * The comparison is inclusive. On an API 21 device atLeast(21) is true and atLeast(22) is
	 * false, so a check turns on at its own level and stays on above it.
	 */
	private static boolean atLeast(int level) {
		return Build.VERSION.SDK_INT >= level;
	}

	// API 11: parallel AsyncTask executor, page transformers, view tap toggling

	public static boolean isHoneycombOrLater() {
		return atLeast(Build.VERSION_CODES.HONEYCOMB);
	}

	/**
	 * Every Honeycomb alias below delegates to isHoneycombOrLater, so changing that one method
	 * moves the whole group.
	 */
	public static boolean hasHoneycomb() {
		return isHoneycombOrLater();
	}

	public static boolean supportsParallelTasks() {
		return isHoneycombOrLater();
	}

	public static boolean supportsExecutor() {
		return isHoneycombOrLater();
	}

	public static boolean supportsTapToggle() {
		return isHoneycombOrLater();
	}

	public static boolean isPageTransformerSupported() {
		return isHoneycombOrLater();
	}

	// API 8: audio focus (transient loss pauses playback)

	public static boolean isTransientPauseSupported() {
		return atLeast(Build.VERSION_CODES.FROYO);
	}

	// API 19: apps may no longer write removable SD cards by path; long fixed-length streaming

	public static boolean isKitKatOrAbove() {
		return atLeast(Build.VERSION_CODES.KITKAT);
	}

	/**
	 * A device at API 19 or 20 gets true from the KitKat checks but false from every Lollipop
	 * check.
	 */
	public static boolean hasRestrictedSdCardAccess() {
		return isKitKatOrAbove();
	}

	public static boolean needsExtStoragePermission() {
		return isKitKatOrAbove();
	}

	public static boolean supportsChunkedUpload() {
		return isKitKatOrAbove();
	}

	// API 21: storage access framework document trees, network callbacks, per-network binding

	public static boolean isLollipopOrAbove() {
		return atLeast(Build.VERSION_CODES.LOLLIPOP);
	}

	public static boolean supportsDocumentTree() {
		return isLollipopOrAbove();
	}

	public static boolean supportsDocumentApi() {
		return isLollipopOrAbove();
	}

	public static boolean supportsDocumentDelete() {
		return isLollipopOrAbove();
	}

	public static boolean requiresSafAccess() {
		return isLollipopOrAbove();
	}

	/** Removable storage can be written only through a granted document tree (API 21+). */
	public static boolean canAccessExtStorage() {
		return isLollipopOrAbove();
	}

	public static boolean supportsNetworkCallback() {
		return isLollipopOrAbove();
	}

	public static boolean isNewApi() {
		return isLollipopOrAbove();
	}

	public static boolean isWifiInfoRequired() {
		return isLollipopOrAbove();
	}

	/** True where the process must be bound to the Wi-Fi network to reach a device on it. */
	public static boolean isHostDevice() {
		// Six Wi-Fi binding and readiness aliases go through this method, not straight to
		// isLollipopOrAbove, so changing it alone retargets all of them.
		return isLollipopOrAbove();
	}

	public static boolean isWifiBindingNeeded() {
		return isHostDevice();
	}

	public static boolean needsWifiBinding() {
		return isHostDevice();
	}

	public static boolean shouldBindWifi() {
		return isHostDevice();
	}

	public static boolean supportsProcessBinding() {
		return isHostDevice();
	}

	public static boolean isSupported() {
		return isHostDevice();
	}

	public static boolean isDeviceReady() {
		return isHostDevice();
	}

	/** The device's embedded web server closes every connection, so requests ask for close. */
	public static boolean needsConnectionClose() {
		// Constant at every API level, so callers always ask for a closed connection.
		return true;
	}

	/** A large or extra-large screen. */
	public static boolean isTablet() {
		// Reads the system resources rather than an activity's, and the mask keeps only the size
		// bits of screenLayout. The size classes run small, normal, large, xlarge, so large and
		// xlarge pass; an undefined size, stored as zero, gives false.
		int size = Resources.getSystem().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
