/*
 * Parses an ISRC lookup reply. parse checks for the metadata root and hands off to the recursive
 * findTitle, which follows a fixed element path one level per call.
 */
package com.quavofen.ndconnect.xmlparser;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the title of the first recording in an ISRC lookup reply
 * (metadata/isrc/recording-list/recording/title). Gives null when the reply names no recording.
 */
public class IsrcResultParser extends BaseXmlParser {

	/**
	 * Namespace processing is off, so a null namespace matches the plain element names.
	 */
	private static final String NAMESPACE = null;

	@SuppressWarnings("unchecked")
	@Override
	public <T> T parse(InputStream inputStream) throws IOException, XmlPullParserException {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(inputStream, null);
			parser.nextTag();
			// A root other than metadata throws XmlPullParserException; the finally block still
			// closes the stream.
			parser.require(XmlPullParser.START_TAG, NAMESPACE, "metadata");
			return (T) findTitle(parser, 0);
		} finally {
			inputStream.close();
		}
	}

	/**
	 * Walks down isrc, recording-list and recording (depth 0 to 2), then reads title (depth 3).
	 * Other elements are skipped.
	 */
	private String findTitle(XmlPullParser parser, int depth) throws IOException, XmlPullParserException {
		final String[] path = {"isrc", "recording-list", "recording", "title"};
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			// Traced: metadata, isrc, recording-list, recording, title gives the title text. A
			// recording without a title returns null at its end tag, and the depth-2 loop moves on
			// to the next recording.
			if (parser.getName().equals(path[depth])) {
				if (depth == 3) {
					return parser.nextText();
				}
				String title = findTitle(parser, depth + 1);
				if (title != null) {
					return title;
				}
			} else {
				// skip consumes each non-matching child whole, so the loop ends at this element's
				// own end tag.
				skip(parser);
			}
		}
		return null;
	}
}
