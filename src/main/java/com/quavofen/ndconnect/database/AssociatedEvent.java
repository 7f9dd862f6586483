/*
 * Immutable record of one associated_events row, filled by AssociateDbHelper.getAssociatedEvents
 * from its uuid, associated_device, event_type and action_type columns.
 */
package com.quavofen.ndconnect.database;

public class AssociatedEvent {
	
	final AssociateDbHelper helper;
	
	public final String uuid;
	public final String associatedDevice;
	public final String eventType;

	public final long actionType;

	public AssociatedEvent(AssociateDbHelper helper, String uuid, String associatedDevice, String eventType, long actionType) {
		this.helper = helper;
		this.uuid = uuid;
		this.associatedDevice = associatedDevice;
		this.eventType = eventType;
		this.actionType = actionType;
	}
}
