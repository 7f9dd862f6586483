/*
 * Base of the pull parsers. Each subclass implements parse for its reply format and shares skip to
 * pass over elements it does not read.
 */
package com.quavofen.ndconnect.xmlparser;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Common base of the device reply parsers. parse reads the whole reply and closes the stream;
 * skip passes over the element the parser stands on, with all its children.
 */
public abstract class BaseXmlParser {

	public abstract <T> T parse(InputStream inputStream) throws IOException, XmlPullParserException;

	protected void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		// Depth counts open elements. For <a><b/></a> it goes 1, 2, 1, 0, and the loop stops on
		// </a> with the parser left there. A truncated document ends the loop at END_DOCUMENT.
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			case XmlPullParser.END_DOCUMENT:
				return;
			}
		}
	}
}
