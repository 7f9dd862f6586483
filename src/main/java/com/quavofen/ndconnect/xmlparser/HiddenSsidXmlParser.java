/*
 * Reads an XML stream whose root element is "hidden-ssid" and returns a HiddenSsidInfo wrapping
 * its "value" attribute, which is null when that attribute is missing. Any other root element is
 * passed to skip and null is returned, so callers must check for null. The stream is closed
 * whether parsing succeeds or throws.
 */
package com.quavofen.ndconnect.xmlparser;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HiddenSsidXmlParser extends BaseXmlParser {

	private static final String NAMESPACE = null;

	@Override
	public <T> T parse(InputStream inputStream) throws IOException,
	XmlPullParserException {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(inputStream, null);
			parser.nextTag();
			String name = parser.getName();
			if (name.equals("hidden-ssid")) {
				return (T) readHiddenSsid(parser);
			}
			else {
				skip(parser);
				return null;
			}

		} finally {
			inputStream.close();
		}
	}

	private HiddenSsidInfo readHiddenSsid(XmlPullParser parser) {
		String value = parser.getAttributeValue(NAMESPACE, "value");
		HiddenSsidInfo info = new HiddenSsidInfo(value);
		return info;
	}
}
