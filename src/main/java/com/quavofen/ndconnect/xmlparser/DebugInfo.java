/*
 * Holds the value attribute read from a debug response element.
 */
package com.quavofen.ndconnect.xmlparser;

public class DebugInfo {
	public final String value;
	
	DebugInfo(String value) {
		this.value = value;
	}
}
