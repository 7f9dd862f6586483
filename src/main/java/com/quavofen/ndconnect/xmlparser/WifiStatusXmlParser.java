/*
 * Reads an XML stream whose root element is "status" and returns a WifiStatus whose fields are
 * copied one for one from the element's attributes, such as ssid, bssid, wpa_state and
 * signal_level. Any other root element is passed to skip and yields null. The stream is closed
 * whether parsing succeeds or throws.
 */
package com.quavofen.ndconnect.xmlparser;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WifiStatusXmlParser extends BaseXmlParser {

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

			if (name.equals("status")) {
				return (T) readWifiStatus(parser);
			}
			else {
				skip(parser);
				return null;
			}

		} finally {
			inputStream.close();
		}
	}

	/**
	 * Only the root's attributes are read and child elements are never visited. Each field is null
	 * when its attribute is missing. Attribute names use underscores, so pairwise_cipher fills
	 * pairwiseCipher, and signal_level stays an unparsed string.
	 */
	private WifiStatus readWifiStatus(XmlPullParser parser) {
		WifiStatus wifiStatus = new WifiStatus();

		wifiStatus.bssid = parser.getAttributeValue(NAMESPACE, "bssid");
		wifiStatus.ssid = parser.getAttributeValue(NAMESPACE, "ssid");
		wifiStatus.id = parser.getAttributeValue(NAMESPACE, "id");
		wifiStatus.passphrase = parser.getAttributeValue(NAMESPACE, "passphrase");
		wifiStatus.psk = parser.getAttributeValue(NAMESPACE, "psk");
		wifiStatus.mode = parser.getAttributeValue(NAMESPACE, "mode");
		wifiStatus.pairwiseCipher = parser.getAttributeValue(NAMESPACE, "pairwise_cipher");
		wifiStatus.groupCipher = parser.getAttributeValue(NAMESPACE, "group_cipher");
		wifiStatus.keyMgmt = parser.getAttributeValue(NAMESPACE, "key_mgmt");
		wifiStatus.wpaState = parser.getAttributeValue(NAMESPACE, "wpa_state");
		wifiStatus.ipAddress = parser.getAttributeValue(NAMESPACE, "ip_address");
		wifiStatus.address = parser.getAttributeValue(NAMESPACE, "address");
		wifiStatus.signalLevel = parser.getAttributeValue(NAMESPACE, "signal_level");

		return wifiStatus;
	}
}
