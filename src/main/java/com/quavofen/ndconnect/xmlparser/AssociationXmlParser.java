package com.quavofen.ndconnect.xmlparser;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Turns a single-element reply into an AssociationInfo. Only the root element's attributes are
 * read.
 */
public class AssociationXmlParser extends BaseXmlParser {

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
			// The element is read under its spelling and under the misspelling "assoication". Any
			// other root element name yields null instead of an exception, so callers must handle
			// null.
			if (name.equals("association") || name.equals("assoication")) {
				return (T) readAssociation(parser);
			}
			else {
				skip(parser);
				return null;
			}

		} finally {
			// The stream is closed on every path, including parse errors, so callers must not
			// reuse it.
			inputStream.close();
		}
	}

	private AssociationInfo readAssociation(XmlPullParser parser) {
		String authToken = parser.getAttributeValue(NAMESPACE, "auth_token");
		String role = parser.getAttributeValue(NAMESPACE, "role");
		AssociationInfo info = new AssociationInfo(authToken, role);
		return info;
	}
}
