/*
 * Plain holder for one accessory's identity and revision strings. It has public mutable fields and
 * no behaviour, so callers fill it through the constructor and may change any field afterward.
 */
package com.quavofen.ndconnect;

/**
 * One accessory as a gateway reports it on its accessories topic. connected is set after
 * construction from the report's connected flag; pairable comes from the state characteristic.
 */
public class AccessorySpec {

	public String hostUuid;
	public String uuid;
	public String name;
	public boolean pairable;
	public boolean connected;
	public String firmwareRevision;
	public String manufacturer;
	public String serialNo;
	public String model;
	public String softwareRevision;
	public String hardwareRevision;
	public String bluetoothAddress;

	/**
	 * Takes every field except name and connected, so name stays null and connected stays false
	 * until a caller sets them. No argument is checked for null.
	 */
	public AccessorySpec(String hostUuid, String uuid, boolean pairable, String firmwareRevision,
						 String manufacturer, String serialNo, String model, String softwareRevision,
						 String hardwareRevision, String bluetoothAddress) {
		this.hostUuid = hostUuid;
		this.uuid = uuid;
		this.pairable = pairable;
		this.firmwareRevision = firmwareRevision;
		this.manufacturer = manufacturer;
		this.serialNo = serialNo;
		this.model = model;
		this.softwareRevision = softwareRevision;
		this.hardwareRevision = hardwareRevision;
		this.bluetoothAddress = bluetoothAddress;
	}
}
