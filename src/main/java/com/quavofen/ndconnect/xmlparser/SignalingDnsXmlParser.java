/*
 * Returns the "value" attribute of a "signaling_dns" root element as a String. A missing attribute
 * gives null, and any other root also gives null after being passed to skip. The stream is closed
 * before returning, and parsing exceptions propagate after the close.
 */
package com.quavofen.ndconnect.xmlparser;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SignalingDnsXmlParser extends BaseXmlParser{

	@SuppressWarnings("unchecked")
	@Override
	public <T> T parse(InputStream inputStream) throws IOException,
			XmlPullParserException {
		
			String signalingDns = null;
		
		try{
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(inputStream, null);
			parser.nextTag();
			
			String name = parser.getName();
			if (name.equals("signaling_dns")){
				signalingDns = parser.getAttributeValue(null, "value");				
			}
			else{
				skip(parser);
			}
		}
		finally {
			inputStream.close();
		}
		
		return (T) signalingDns;
	}

}
