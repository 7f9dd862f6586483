/*
 * Holds one row of the accessory table as AssociateDbHelper.getAccessory and getAccessories build
 * it, in public mutable fields. It also carries state that the table has no column for:
 * connection, battery, the last backup id and a characteristics list that the constructor leaves
 * empty.
 */
package com.quavofen.ndconnect.database;

import com.quavofen.ndconnect.mqttclient.ServerEndpoint;

import java.util.ArrayList;
import java.util.List;

public class Accessory {

	final AssociateDbHelper helper;

	public int storageType;
	public long capabilityFlag;
	public String hostUuid;
	public String uuid;
	public String name;
	public int deviceType;
	public String manufacturer;
	public String serialNum;
	public String model;
	public String fwRevision;
	public String hwRevision;
	public String swRevision;
	public boolean identify;
	public boolean optIn = true;

	public boolean active = true;

	/**
	 * Whether the hub last reported this accessory as connected, and its last battery reading.
	 */
	public boolean connected;
	public int battery;

	public int lastBackupId = -1;

	public List<ServerEndpoint> characteristics = new ArrayList<ServerEndpoint>();

	/**
	 * Takes values in the column order the helper reads them. identify arrives as an integer and
	 * becomes true only when above zero, so 1 gives true and 0 or -1 give false.
	 */
	public Accessory(AssociateDbHelper helper,
					 int storageType, String uuid, String name, int deviceType,
					 long capabilityFlag, String hostUuid, String manufacturer, String serialNum,
					 String model, String fwRevision, String hwRevision, String swRevision, int identify, boolean optIn) {
		this.helper = helper;
		this.storageType = storageType;
		this.deviceType = deviceType;
		this.capabilityFlag = capabilityFlag;
		this.hostUuid = hostUuid;

		this.uuid = uuid;
		this.name = name;
		this.identify = identify > 0;

		this.name = name;
		this.manufacturer = manufacturer;
		this.serialNum = serialNum;
		this.model = model;
		this.fwRevision = fwRevision;
		this.hwRevision = hwRevision;
		this.swRevision = swRevision;
		this.optIn = optIn;
	}

	/**
	 * model must be non-null because equals is called on it. The match is exact and
	 * case-sensitive.
	 */
	public boolean isPixiG() {
		return model.equals("Pixi-G");
	}

	public boolean isPixiHt() {
		return model.equals("Pixi-HT");
	}

	public boolean isSmartMeterDemo() {
		return model.equals("SmartMeterDemo");
	}
}
