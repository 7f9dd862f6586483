package com.quavofen.ndconnect.xmlparser;

/**
 * One storage element of storage-info, with its attributes as raw strings (null when absent).
 * name is the partition id that file calls send as "target"; size and free are bytes; label is
 * the volume label, the name to show when there is one. An audio CD has type "cdrom" and fstype
 * "cdda".
 */
public class StorageInfo {
	public final String name;
	public final String type;
	public final String fstype;
	public final String size;
	public final String free;
	public final String label;
	public final String uuid;
	public final String timestamp;
	public final String mode;

	StorageInfo(String name, String type, String fstype, String size, String free, String label,
			String uuid, String timestamp, String mode) {
		this.name = name;
		this.type = type;
		this.fstype = fstype;
		this.size = size;
		this.free = free;
		this.label = label;
		this.uuid = uuid;
		this.timestamp = timestamp;
		this.mode = mode;
	}
}
