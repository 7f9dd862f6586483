/*
 * Builds a DiscInfo from a "disc-info" XML document. The root's two id attributes go into a new
 * DiscInfo, then each "track" child becomes a DiscTrack appended in document order. readDiscIds
 * must run before the child loop because the attributes belong to the root's start tag and can be
 * read only while the parser sits on it. Other children are passed to skip, and a root not named
 * "disc-info" makes require throw. The stream is closed in every case.
 */
package com.quavofen.ndconnect.xmlparser;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DiscInfoXmlParser extends BaseXmlParser {

	private static final String NAMESPACE = null;
	
	@Override
	public <T> T parse(InputStream inputStream) throws IOException,
	XmlPullParserException {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(inputStream, null);
			parser.nextTag();
			return (T) readDiscInfo(parser);
		} finally {
			inputStream.close();
		}
	}

	private DiscInfo readDiscInfo(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, NAMESPACE, "disc-info");
		DiscInfo info = readDiscIds(parser);

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("track")) {
				DiscTrack track = readTrack(parser);
				info.tracks.add(track);
			}
			else {
				skip(parser);
			}
		}
		parser.require(XmlPullParser.END_TAG, NAMESPACE, "disc-info");
		return info;
	}

	private DiscInfo readDiscIds(XmlPullParser parser) {
		String musicbrainzId = parser.getAttributeValue(NAMESPACE, "musicbrainz_id");
		String freedbId = parser.getAttributeValue(NAMESPACE, "freedb_id");
		DiscInfo info = new DiscInfo(musicbrainzId, freedbId);
		return info;
	}

	private DiscTrack readTrack(XmlPullParser parser) throws IOException, XmlPullParserException {
		// Index, ISRC and both LSN values are kept as strings. Any missing attribute gives null.
		String index = parser.getAttributeValue(NAMESPACE, "index");
		String isrc = parser.getAttributeValue(NAMESPACE, "isrc");
		String firstLsn = parser.getAttributeValue(NAMESPACE, "first_lsn");
		String lastLsn = parser.getAttributeValue(NAMESPACE, "last_lsn");
		// Advance to the end tag of the track element.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
		}
		DiscTrack track = new DiscTrack(index, isrc, firstLsn, lastLsn);
		return track;
	}
}
