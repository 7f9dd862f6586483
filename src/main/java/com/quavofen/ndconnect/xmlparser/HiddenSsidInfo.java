/*
 * Holds the value attribute read from a hidden-ssid response element.
 */
package com.quavofen.ndconnect.xmlparser;

public class HiddenSsidInfo {
	public final String value;
	
	HiddenSsidInfo(String value) {
		this.value = value;
	}
}
