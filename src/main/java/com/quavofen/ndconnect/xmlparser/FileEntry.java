/*
 * Immutable record of one listing entry, built only by code in this package.
 */
package com.quavofen.ndconnect.xmlparser;

/**
 * One dir or file child of a dir listing. All attributes are the raw strings of the reply (null
 * when absent): url is the path for a plain GET, date is in seconds, size in bytes.
 */
public class FileEntry {
	/**
	 * A primitive, unlike the other fields, so it always has a value even when the other fields
	 * are null.
	 */
	public final boolean isDirectory;
	public final String name;
	public final String url;
	public final String date;
	public final String size;
	public final String mimeType;

	FileEntry(boolean isDirectory, String name, String url, String date, String size, String mimeType) {
		this.isDirectory = isDirectory;
		this.name = name;
		this.url = url;
		this.date = date;
		this.size = size;
		this.mimeType = mimeType;
	}
}
