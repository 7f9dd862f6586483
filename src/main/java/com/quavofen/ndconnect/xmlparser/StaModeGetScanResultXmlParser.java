/*
 * Parses a Wi-Fi scan reply. parse checks the root name, and readScanResults collects one
 * StaModeScanResult per ap element, in document order. The result class is Parcelable, so each
 * entry can be written to and rebuilt from a Parcel.
 */
package com.quavofen.ndconnect.xmlparser;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses a scan-result root into a list of StaModeScanResult, one per ap element. Any other root
 * (for example failed) gives null.
 */
public class StaModeGetScanResultXmlParser extends BaseXmlParser {

	private static final String NAMESPACE = null;

	@Override
	public <T> T parse(InputStream inputStream) throws IOException,
	XmlPullParserException {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(inputStream, null);
			parser.nextTag();
			// nextTag passes whitespace before the root; a document with no start tag throws
			// there.
			String name = parser.getName();
			if (name.equals("scan-result")) {
				return (T) readScanResults(parser);
			}
			else {
				// The non-matching root is consumed whole before null is returned, and finally
				// closes the stream on every path.
				skip(parser);
				return null;
			}

		} finally {
			inputStream.close();
		}
	}

	private List<StaModeScanResult> readScanResults(XmlPullParser parser) throws XmlPullParserException, IOException {
		List<StaModeScanResult> results = new ArrayList<StaModeScanResult>();
		// The loop reads to END_DOCUMENT rather than the root end tag, and the START_TAG filter
		// passes over end tags and text. An empty scan-result gives an empty list, not null.
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			if (parser.getName().equals("ap")) {
				StaModeScanResult result = new StaModeScanResult();
				// An absent attribute leaves its field null; note that hashid and signal_level map
				// to hashId and signalLevel.
				result.ssid = parser.getAttributeValue(NAMESPACE, "ssid");
				result.bssid = parser.getAttributeValue(NAMESPACE, "bssid");
				result.security = parser.getAttributeValue(NAMESPACE, "security");
				result.hashId = parser.getAttributeValue(NAMESPACE, "hashid");
				result.signalLevel = parser.getAttributeValue(NAMESPACE, "signal_level");
				results.add(result);
			}
			else {
				skip(parser);
			}
		}
		return results;
	}

	/**
	 * One network of a scan; every value stays the raw attribute string.
	 */
	public static class StaModeScanResult implements Parcelable {
		public String ssid;
		public String bssid;
		public String security;
		public String hashId;
		public String signalLevel;

		public StaModeScanResult() {
		}

		/**
		 * Reads fields in the same order that writeToParcel writes them, so a new field must be
		 * added to both at the same place.
		 */
		public StaModeScanResult(Parcel in) {
			ssid = in.readString();
			bssid = in.readString();
			security = in.readString();
			hashId = in.readString();
			signalLevel = in.readString();
		}

		@Override
		public int describeContents() {
			// The parcel holds no file descriptors.
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeString(ssid);
			out.writeString(bssid);
			out.writeString(security);
			out.writeString(hashId);
			out.writeString(signalLevel);
		}

		/**
		 * Android looks up this CREATOR field by name when it rebuilds an entry from a Parcel.
		 */
		public static final Parcelable.Creator CREATOR = new StaModeScanResultCreator();
	}
}
