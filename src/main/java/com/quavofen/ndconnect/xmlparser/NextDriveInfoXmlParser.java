/*
 * Reads an XML stream whose root element is "nextdrive-info" and passes its api, software and
 * build attributes, kept as strings, to a new DeviceInfo. Each attribute is null when missing. Any
 * other root element is passed to skip and yields null. The stream is closed in every case,
 * including when parsing throws.
 */
package com.quavofen.ndconnect.xmlparser;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NextDriveInfoXmlParser extends BaseXmlParser {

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

			if (name.equals("nextdrive-info")) {
				return (T) readNextDriveInfo(parser);
			} else {
				skip(parser);
				return null;
			}

		} finally {
			inputStream.close();
		}
	}

	private DeviceInfo readNextDriveInfo(XmlPullParser parser) {
		String api = parser.getAttributeValue(NAMESPACE, "api");
		String software = parser.getAttributeValue(NAMESPACE, "software");
		String build = parser.getAttributeValue(NAMESPACE, "build");
		DeviceInfo info = new DeviceInfo(api, software, build);
		return info;
	}
}
