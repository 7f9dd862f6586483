/*
 * Holds the value attribute read from a guest-access response element.
 */
package com.quavofen.ndconnect.xmlparser;

public class GuestAccessInfo {
	public final String value;
	
	GuestAccessInfo(String value) {
		this.value = value;
	}
}
