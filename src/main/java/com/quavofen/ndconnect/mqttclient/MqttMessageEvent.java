/*
 * Immutable value carrier for one incoming value: all six fields are final and are assigned once
 * by the constructor, so subscribers read them directly and nothing can change an event after it
 * is posted.
 */
package com.quavofen.ndconnect.mqttclient;

/**
 * Posted on the EventBus for every characteristic value that arrives on a hub connection:
 * accessory uuid, accessory name, characteristic type (e.g. "11" temperature) and the value as text.
 */
public class MqttMessageEvent {
	public final String clientHandle;
	public final String uuid;
	public final String name;
	public final String eventType;
	public final String value;
	public final long timestamp;

	public MqttMessageEvent(String clientHandle, String uuid, String name, String eventType, String value,
			long timestamp) {
		this.clientHandle = clientHandle;
		this.uuid = uuid;
		this.name = name;
		this.eventType = eventType;
		this.value = value;
		this.timestamp = timestamp;
	}
}
