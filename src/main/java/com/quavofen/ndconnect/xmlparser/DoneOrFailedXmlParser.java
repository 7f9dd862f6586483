/*
 * Reports whether a response's root element is "done" by returning Boolean true, and returns false
 * for anything else. A "failed" root is logged as an error and a "done" root at debug level. Any
 * other root is passed to skip and also gives false, so a caller cannot tell failure from an
 * unexpected reply.
 */
package com.quavofen.ndconnect.xmlparser;

import android.util.Xml;

import com.quavofen.ndconnect.util.NdLog;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DoneOrFailedXmlParser extends BaseXmlParser{

	private static final String NAMESPACE = null;
	
	@SuppressWarnings("unchecked")
	@Override
	public <T> T parse(InputStream inputStream) throws IOException,
			XmlPullParserException {
		
		Boolean doneOrFailed = false;
		
		try{
			XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(inputStream, null);
            parser.nextTag();
            
			String name = parser.getName();
			if (name.equals("done")){
				doneOrFailed = true;
                NdLog.logDebug("GenericXmlParser", "<done/>");
			}
			else if (name.equals("failed")){
				doneOrFailed = false;
                NdLog.logError("GenericXmlParser", "<failed/>");
			}
			else{
				skip(parser);
			}
		}
		finally {
			inputStream.close();
		}
		
		// The result is always a Boolean, so the caller's T must accept a Boolean or the cast
		// fails at the call site.
		return (T) doneOrFailed;
	}
	

}
