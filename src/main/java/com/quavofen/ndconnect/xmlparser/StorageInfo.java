/*
 * Holds one storage element's attributes as read. It derives description once, in the constructor,
 * from free and size through readableSize, so every field is fixed after construction.
 */
package com.quavofen.ndconnect.xmlparser;

/**
 * One storage element of storage-info, with its attributes as raw strings (null when absent).
 * name is the partition id that file calls send as "target"; size and free are bytes; label is
 * the volume label, the name to show when there is one. An audio CD has type "cdrom" and fstype
 * "cdda". description is the line a partition row shows: its free space and its size.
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
	public final String description;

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
		// Free comes first, then size. For example, free "1500000000" and size "2000000000" give
		// "1.5 GB / 2.0 GB"; with both absent the result is " / ".
		this.description = readableSize(free) + " / " + readableSize(size);
	}

	/** A byte count in decimal units with one decimal ("1.5 GB"), or "" when absent. */
	private static String readableSize(String bytes) {
		if (bytes == null || bytes.length() == 0) {
			return "";
		}
		// A value that is not a number makes parseDouble throw NumberFormatException, and that
		// exception escapes the constructor.
		double value = Double.parseDouble(bytes);
		String[] units = {"B", "kB", "MB", "GB", "TB"};
		int unit = 0;
		// Divides by 1000 per step and stops at TB. So 1500000000 goes to 1500000, then 1500, then
		// 1.5 at unit 3 ("GB"). Past that, TB keeps growing, e.g. 2000.0 TB.
		while (value >= 1000 && unit < units.length - 1) {
			value /= 1000;
			unit++;
		}
		// Plain bytes print with no decimal ("512 B"). Locale.US keeps a point as the decimal sign
		// whatever the phone's locale.
		return String.format(java.util.Locale.US, unit == 0 ? "%.0f %s" : "%.1f %s", value, units[unit]);
	}
}
