/*
 * Reads an XML stream whose root element is "debug" and returns a DebugInfo wrapping its "value"
 * attribute. Any other root element is passed to the inherited skip and null is returned. The
 * stream is closed whether parsing succeeds or throws.
 */
package com.quavofen.ndconnect.xmlparser;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DebugXmlParser extends BaseXmlParser {
	
    /**
     * A null namespace matches attributes that have no namespace, which suits a parser with
     * namespace processing turned off.
     */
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
            if (name.equals("debug")) {
            	return (T) readDebug(parser);
            }
            else {
            	skip(parser);
            	return null;
            }
		}
		finally {
			inputStream.close();
		}
	}
	
	private DebugInfo readDebug(XmlPullParser parser) {
		String value = parser.getAttributeValue(NAMESPACE,"value");
		DebugInfo info = new DebugInfo(value);
		return info;		
	}
	
}
