/*
 * Holds the role attribute read from an authentication response element.
 */
package com.quavofen.ndconnect.xmlparser;

public class AuthenticationInfo {
	public final String role;

	AuthenticationInfo(String role) {
		this.role = role;
	}
}
