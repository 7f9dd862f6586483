/*
 * Holds the auth token and role read from an association response element.
 */
package com.quavofen.ndconnect.xmlparser;

public class AssociationInfo {
	public final String authToken;
	public final String role;

	AssociationInfo(String authToken, String role) {
		this.authToken = authToken;
		this.role = role;
	}
}
