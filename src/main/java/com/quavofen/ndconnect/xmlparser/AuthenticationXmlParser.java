/*
 * Reads an XML stream whose root element is "authentication" and returns an AuthenticationInfo
 * carrying its role attribute. Any other root element is passed to the inherited skip and null is
 * returned, so callers must handle null. The stream is closed in every case, including when
 * parsing throws.
 */
package com.quavofen.ndconnect.xmlparser;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AuthenticationXmlParser extends BaseXmlParser {

	@Override
	public <T> T parse(InputStream inputStream) throws IOException,
	XmlPullParserException {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(inputStream, null);
			parser.nextTag();
			String name = parser.getName();
			if (name.equals("authentication")) {
				return (T) readAuthentication(parser);
			}
			else {
				skip(parser);
				return null;
			}

		} finally {
			inputStream.close();
		}
	}

	private AuthenticationInfo readAuthentication(XmlPullParser parser) {
		// getAttributeValue gives null when the element has no role attribute, and that null is
		// stored as is.
		String role = parser.getAttributeValue(null, "role");
		AuthenticationInfo info = new AuthenticationInfo(role);
		return info;
	}
}
