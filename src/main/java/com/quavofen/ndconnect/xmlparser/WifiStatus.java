/*
 * Carries the Wi-Fi status as mutable public strings that are set from outside one field at a
 * time; nothing here checks or converts them.
 */
package com.quavofen.ndconnect.xmlparser;

/**
 * The station status of the device's Wi-Fi, one field per attribute of the status reply (raw
 * strings, null when the attribute is missing).
 */
public class WifiStatus {
	public String bssid;
	public String ssid;
	public String id;
	public String passphrase;
	public String psk;
	public String mode;
	public String pairwiseCipher;
	public String groupCipher;
	public String keyMgmt;
	public String wpaState;
	public String ipAddress;
	public String address;
	public String signalLevel;
}
