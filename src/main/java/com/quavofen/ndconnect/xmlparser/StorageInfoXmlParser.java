package com.quavofen.ndconnect.xmlparser;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses storage-info into a list of StorageInfo, one for each storage child that is kept.
 */
public class StorageInfoXmlParser extends BaseXmlParser {

	private static final String NAMESPACE = null;

	@SuppressWarnings("unchecked")
	@Override
	public <T> T parse(InputStream inputStream) throws IOException, XmlPullParserException {	
		try {            
			XmlPullParser parser = Xml.newPullParser();            
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);            
			parser.setInput(inputStream, null);            
			parser.nextTag();            
			// The root must be storage-info, because require throws otherwise. No storage children
			// gives an empty list.
			return (T) readStorageList(parser);        
		} finally {            
			inputStream.close();        
		}    
	}
	
	private List<StorageInfo> readStorageList(XmlPullParser parser) throws IOException, XmlPullParserException {        
		List<StorageInfo> entries = new ArrayList<StorageInfo>();        
		parser.require(XmlPullParser.START_TAG, NAMESPACE, "storage-info");        
		while (parser.next() != XmlPullParser.END_TAG) {            
			if (parser.getEventType() != XmlPullParser.START_TAG) {                
				continue;            
			}            
			String name = parser.getName();            
			if (name.equals("storage")) {                
				// readStorage consumes the element up to its end tag. Otherwise the outer loop
				// would take that end tag as the end of storage-info.
				StorageInfo entry = readStorage(parser);                
				// Leave out EFI system partitions.
				if (entry.fstype.equals("vfat") && entry.label != null && entry.label.equalsIgnoreCase("EFI")) {
					// The continue is safe for positioning because the element was already
					// consumed. The label match ignores case, so "efi" is also dropped, but only
					// on vfat.
					continue;
				}
				entries.add(entry);            
			} else {                
				skip(parser);            
			}        
		}        
		// Confirms the loop ended on the storage-info end tag.
		parser.require(XmlPullParser.END_TAG, NAMESPACE, "storage-info");        
		return entries;    
	}

	// Reads the attributes of a storage element and advances to its end tag.
	private StorageInfo readStorage(XmlPullParser parser) throws IOException, XmlPullParserException {        
		// Size, free, timestamp and the other attributes are kept as raw strings here, and are
		// null when absent.
		String nameOfDevice = parser.getAttributeValue(NAMESPACE, "name");    
		String type = parser.getAttributeValue(NAMESPACE, "type");      	
		String fstype = parser.getAttributeValue(NAMESPACE, "fstype");     
		String size = parser.getAttributeValue(NAMESPACE, "size");    
		String free = parser.getAttributeValue(NAMESPACE, "free");    
		String label = parser.getAttributeValue(NAMESPACE, "label");    
		String uuid = parser.getAttributeValue(NAMESPACE, "uuid");    
		String timestamp = parser.getAttributeValue(NAMESPACE, "timestamp");    
		String mode = parser.getAttributeValue(NAMESPACE, "mode");        
		StorageInfo entry;        
		while (parser.next() != XmlPullParser.END_TAG) {            
			if (parser.getEventType() != XmlPullParser.START_TAG) {                
				continue;            
			}  
		}        

		entry = new StorageInfo(nameOfDevice, type, fstype, size, free, label, uuid, timestamp, mode);        
		return entry;    
	}  
}
