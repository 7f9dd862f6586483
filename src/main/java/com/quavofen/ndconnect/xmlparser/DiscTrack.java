/*
 * Immutable record of one disc track, built only in this package.
 */
package com.quavofen.ndconnect.xmlparser;

/**
 * One track element of disc-info. All values stay as the strings the device sent.
 */
public class DiscTrack {
	public final String index;
	public final String isrc;
	public final String firstLsn;
	public final String lastLsn;

	/**
	 * All four arguments are strings, so passing them in the wrong order would not be caught.
	 */
	DiscTrack(String index, String isrc, String firstLsn, String lastLsn) {
		this.index = index;
		this.isrc = isrc;
		this.firstLsn = firstLsn;
		this.lastLsn = lastLsn;
	}
}
