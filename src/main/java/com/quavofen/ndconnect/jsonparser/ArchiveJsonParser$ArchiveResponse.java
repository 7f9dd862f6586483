package com.quavofen.ndconnect.jsonparser;

/**
 * Gson fills these by name; size is kept as a String.
 */
public class ArchiveJsonParser$ArchiveResponse {
		public String name;
		public String version;
		public String url;
		public String size;
	}
