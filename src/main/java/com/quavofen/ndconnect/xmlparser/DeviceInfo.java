/*
 * Immutable version record, built only by code in this package.
 */
package com.quavofen.ndconnect.xmlparser;

/**
 * The api, software and build attributes of nextdrive-info, as raw strings (null when absent).
 */
public class DeviceInfo {
	public final String api;
	public final String software;
	public final String build;

	DeviceInfo(String api, String software, String build) {
		this.api = api;
		this.software = software;
		this.build = build;
	}
}
