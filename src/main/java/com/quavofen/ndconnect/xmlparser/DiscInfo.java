/*
 * Holds two disc identifiers and a track list that starts empty and is filled by adding tracks
 * after construction.
 */
package com.quavofen.ndconnect.xmlparser;

import java.util.ArrayList;
import java.util.List;

public class DiscInfo {
	public final List<DiscTrack> tracks;
	public final String musicbrainzId;
	public final String freedbId;

	DiscInfo(String musicbrainzId, String freedbId) {
		this.musicbrainzId = musicbrainzId;
		this.freedbId = freedbId;
		this.tracks = new ArrayList<DiscTrack>();
	}
}
