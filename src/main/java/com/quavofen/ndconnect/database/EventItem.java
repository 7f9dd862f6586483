/*
 * One notification row plus list state that isn't stored. hasMotion is derived from the type code
 * at construction, and compareTime gives a newest-first order.
 */
package com.quavofen.ndconnect.database;

/**
 * One row of the notifications table (column order of NotificationDbHelper's readers), plus the
 * list state that is not stored: bookmark, thumbnail URL and whether it is a motion/button event.
 */
public class EventItem {
	public long id;
	public long msgId;
	public String uuid;
	public String gatewayUid;
	public String name;
	public String srvType;
	public String type;
	public int devType;
	public int category;
	public String message;
	public long timestamp;

	/**
	 * Starts unbookmarked. thumbnailUrl stays null until it is set.
	 */
	public boolean bookmarked = false;
	public String thumbnailUrl;
	public boolean hasMotion;

	public EventItem(long id, long msgId, String uuid, String gatewayUid, String name, String srvType, String type,
			int devType, int category, String message, long timestamp) {
		this.id = id;
		this.msgId = msgId;
		this.uuid = uuid;
		this.gatewayUid = gatewayUid;
		this.name = name;
		this.srvType = srvType;
		this.type = type;
		this.devType = devType;
		this.category = category;
		this.message = message;
		this.timestamp = timestamp;
		// Motion ("22") and button ("25") events may carry a recording.
		this.hasMotion = "22".equals(type) || "25".equals(type);
	}

	/**
	 * Newer items first: negative when this item is newer than the other.
	 */
	public int compareTime(EventItem other) {
		// Compares instead of subtracting, because subtracting two longs and casting to int could
		// overflow. Timestamps 200 and 100 give -1, so 200 sorts first.
		if (timestamp == other.timestamp) {
			return 0;
		}
		return timestamp > other.timestamp ? -1 : 1;
	}
}
