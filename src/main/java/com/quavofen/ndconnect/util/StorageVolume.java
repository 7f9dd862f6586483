package com.quavofen.ndconnect.util;

/**
 * Immutable description of one mounted storage.
 */
public class StorageVolume {
	public final String path; // Mount path of the storage
	public final boolean removable; // Whether this is the internal (non-removable) storage
	public final boolean readOnly; // Is read only
	public final int number; // Number of the SD card, -1 for the internal storage
	
	StorageVolume(String path, boolean removable, boolean readOnly, int number) {
		this.path = path;
		this.removable = removable;
		this.readOnly = readOnly;
		this.number = number;
	}
	
	/**
	 * A flagged volume gives "Internal SD card". Number 2 read-only gives "SD card 2 (Read only)",
	 * and numbers up to 1 give plain "SD card".
	 */
	public String getDescription() {
		StringBuilder sb = new StringBuilder();
		if (removable) {
			sb.append("Internal SD card");
		} else if (number > 1){
			sb.append("SD card " + number);
		} else {
			sb.append("SD card");
		}
		
		if (readOnly) {
			sb.append(" (Read only)");
		}
		return sb.toString();
	}
}
