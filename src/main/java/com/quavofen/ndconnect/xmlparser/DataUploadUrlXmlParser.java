/*
 * Reads the root element of an XML stream and, when it is "upload_url", returns the String in its
 * "value" attribute, or null if that attribute is missing. Any other root is passed to skip and
 * also yields null. The stream is closed even when parsing throws.
 */
package com.quavofen.ndconnect.xmlparser;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataUploadUrlXmlParser extends BaseXmlParser {

	@Override
	public <T> T parse(InputStream inputStream) throws IOException,
			XmlPullParserException {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(inputStream, null);
			parser.nextTag();

			String name = parser.getName();
			// Logs every root element name at debug level, including names that are then skipped.
			Log.d("Debug", "DataUploadURLParser::parse(): " + name);

			if (name.equals("upload_url")) {
				return (T) parser.getAttributeValue(null, "value");
			} else {
				skip(parser);
				return null;
			}
		} finally {
			inputStream.close();
		}
	}

}
