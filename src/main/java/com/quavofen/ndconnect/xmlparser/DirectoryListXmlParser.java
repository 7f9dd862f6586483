/*
 * Turns a directory listing XML document into a List of FileEntry, with one entry for each "dir"
 * or "file" child of the root "dir" element, in document order. parse positions the parser on the
 * root and hands it to readDirectory, which walks the children and calls readEntry for each entry
 * element; other children are passed to skip. A root not named "dir" makes require throw
 * XmlPullParserException rather than returning null. The stream is closed whether parsing succeeds
 * or throws.
 */
package com.quavofen.ndconnect.xmlparser;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DirectoryListXmlParser extends BaseXmlParser {

	 private static final String NAMESPACE = null;
	
	@SuppressWarnings("unchecked")
	@Override
	public <T> T parse(InputStream inputStream) throws IOException,
		XmlPullParserException {
		try {
			XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(inputStream, null);
            parser.nextTag();
            return (T) readDirectory(parser);
		}
		finally {
			inputStream.close();
		}
	}
	
	private List<FileEntry> readDirectory(XmlPullParser parser) throws IOException, XmlPullParserException {
		List<FileEntry> entries = new ArrayList<FileEntry>();
		parser.require(XmlPullParser.START_TAG, NAMESPACE, "dir");
		
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			// A child named "dir" becomes an entry flagged as a directory; its contents are not
			// listed here.
			if (name.equals("dir") || name.equals("file")) {
				FileEntry entry = readEntry(parser);
				entries.add(entry);				
			}
			else {
				skip(parser);
			}
		}
		parser.require(XmlPullParser.END_TAG, NAMESPACE, "dir");
		return entries;
	}

	private FileEntry readEntry(XmlPullParser parser) throws IOException, XmlPullParserException {
		boolean isDirectory = false;
		String name = parser.getName();
		if (name.equals("dir")) {
			isDirectory = true;
		}
		// Missing attributes come back as null. Date and size stay unparsed strings.
		String entryName = parser.getAttributeValue(NAMESPACE, "name");
		String entryUrl = parser.getAttributeValue(NAMESPACE, "url");
		String entryDate = parser.getAttributeValue(NAMESPACE, "date");
		String entrySize = parser.getAttributeValue(NAMESPACE, "size");
		String entryMimeType = parser.getAttributeValue(NAMESPACE, "mime-type");
		FileEntry entry;
		// Advance to the end tag of the entry element.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
		}
		
		entry = new FileEntry(isDirectory, entryName, entryUrl, entryDate, entrySize, entryMimeType);
		return entry;
	}

}
