/*
 * Plain holder for one stored device row. The constructor copies every column as given, with no
 * checks. Every field except the helper is public and can be changed later.
 */
package com.quavofen.ndconnect.database;

/**
 * One device row. The constructor takes the columns in the order AssociateDbHelper.getDevices
 * reads them.
 */
public class DeviceRecord {

	/**
	 * The helper that built this record. It is the only field that can't be reassigned.
	 */
	final AssociateDbHelper helper;

	public int storageType;
	public String uuid;
	public String name;
	public int deviceType;
	public long capabilityFlag;
	public String role;
	public String authToken;
	public long timestamp;
	public String cbuPartition;
	public String cbuDir;
	public int autoCbu;
	public int autoCbuTime;
	public String pbuPartition;
	public String pbuDir;
	public int autoPbu;
	public int autoPbuWifiOnly;
	public int autoPbuChargingOnly;
	public long autoPbuLastId;

	/**
	 * Arguments are positional and several are ints or longs in a row. Swapping two of them, such
	 * as autoPbuWifiOnly and autoPbuChargingOnly, still compiles and silently fills the wrong
	 * fields.
	 */
	public DeviceRecord(AssociateDbHelper helper,
						int storageType, String uuid, String name, int deviceType,
						long capabilityFlag, String role, String authToken, long timestamp,
						String cbuPartition, String cbuDir, int autoCbu, int autoCbuTime,
						String pbuPartition, String pbuDir, int autoPbu, int autoPbuWifiOnly,
						int autoPbuChargingOnly, long autoPbuLastId) {
		this.helper = helper;
		this.storageType = storageType;
		this.uuid = uuid;
		this.name = name;
		this.deviceType = deviceType;
		this.capabilityFlag = capabilityFlag;
		this.role = role;
		this.authToken = authToken;
		this.timestamp = timestamp;
		this.cbuPartition = cbuPartition;
		this.cbuDir = cbuDir;
		this.autoCbu = autoCbu;
		this.autoCbuTime = autoCbuTime;
		this.pbuPartition = pbuPartition;
		this.pbuDir = pbuDir;
		this.autoPbu = autoPbu;
		this.autoPbuWifiOnly = autoPbuWifiOnly;
		this.autoPbuChargingOnly = autoPbuChargingOnly;
		this.autoPbuLastId = autoPbuLastId;
	}
}
