/*
 * Holds the three numeric parts of a version as public mutable fields, with no parsing or
 * comparison of its own.
 */
package com.quavofen.ndconnect;

/** A firmware/software version "major.minor.patch" (see FileSizeCalculator.parseVersion). */
public class Version {

	public int major;
	public int minor;
	public int patch;

	public Version(int major, int minor, int patch) {
		this.major = major;
		this.minor = minor;
		this.patch = patch;
	}
}
