package com.quavofen.ndconnect.provider;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable record. writeToParcel and readFromParcel must list the same fields in the same order
 * and types, or every later field reads shifted.
 */
public class StorageClass implements Parcelable {
	public int storageType = -1;
	public long timestamp;
	public String bleAddress;
	public String magic = "";
	public String serviceTag = "";
	public int packetVersion;
	public int deviceType;
	public String name = "";
	public String extra = "";
	public String uuid = "";
	public String ip = "";
	public String ipv6 = "";
	public int priority;
	public String type = "";
	public int auxPort;
	public int retries;
	public int timeout;
	public int model;
	public int mode;
	public long capabilityFlag;
	public int port;

	// Constructor
	public StorageClass() {
	}
	
	public StorageClass(Parcel aInParcel) {
		readFromParcel(aInParcel);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	// Serialize members to parcel
	@Override
	public void writeToParcel(Parcel aOutParcel, int flags) {
		aOutParcel.writeInt(storageType);
		aOutParcel.writeLong(timestamp);
		aOutParcel.writeString(bleAddress);
		aOutParcel.writeString(magic);
		aOutParcel.writeString(serviceTag);
		aOutParcel.writeInt(packetVersion);
		aOutParcel.writeInt(deviceType);
		aOutParcel.writeString(name);
		aOutParcel.writeString(extra);
		aOutParcel.writeString(uuid);
		aOutParcel.writeString(ip);
		aOutParcel.writeString(ipv6);
		aOutParcel.writeInt(priority);
		aOutParcel.writeString(type);
		aOutParcel.writeInt(auxPort);
		aOutParcel.writeInt(retries);
		aOutParcel.writeInt(timeout);
		aOutParcel.writeInt(model);
		aOutParcel.writeInt(mode);
		aOutParcel.writeLong(this.capabilityFlag);
		aOutParcel.writeInt(port);
	}

	// Deserialize from parcel in the same order
	private void readFromParcel(Parcel aInParcel) {
		storageType = aInParcel.readInt();
		timestamp = aInParcel.readLong();
		// A null bleAddress survives the round trip as null; the other strings start as "" but can
		// also come back null.
		bleAddress = aInParcel.readString();
		magic = aInParcel.readString();
		serviceTag = aInParcel.readString();
		packetVersion = aInParcel.readInt();
		deviceType = aInParcel.readInt();
		name = aInParcel.readString();
		extra = aInParcel.readString();
		uuid = aInParcel.readString();
		ip = aInParcel.readString();
		ipv6 = aInParcel.readString();
		priority = aInParcel.readInt();
		type = aInParcel.readString();
		auxPort = aInParcel.readInt();
		retries = aInParcel.readInt();
		timeout = aInParcel.readInt();
		model = aInParcel.readInt();
		mode = aInParcel.readInt();
		capabilityFlag = aInParcel.readLong();
		port = aInParcel.readInt();
	}

	/**
	 * Parcelable looks up a static field named exactly CREATOR; renaming it breaks unparceling.
	 */
	public static final Creator<StorageClass> CREATOR = new StorageClassCreator();

	public boolean isAp() {
		return (type.equals("ap"));
	}

	public boolean isStation() {
		return (type.equals("sta"));
	}

	public boolean isWireless() {
		return (isAp() || isStation());
	}

	public boolean isBle() {
		return (type.equals("ble"));
	}

	public boolean isUnknownType() {
		return (type.equals("unknown"));
	}

	public boolean isP2p() {
		return (type.equals("p2p"));
	}

	/**
	 * timestamp is compared with System.currentTimeMillis(). For example, 8001 ms later is stale,
	 * but exactly 8000 ms is not.
	 */
	public boolean isStale() {
		// returns true if more than 8 seconds have passed since the timestamp
		return ((System.currentTimeMillis() - timestamp) > 8000);
	}

	public boolean isVeryStale() {
		// returns true if more than 10 seconds have passed since the timestamp
		return ((System.currentTimeMillis() - timestamp) > 10000);
	}

	/**
	 * Reachability by the kind of the last packet: "ap" or "sta" (seen on the LAN) means the device
	 * is reachable here, "p2p" (the status the cloud forwards) means it is reachable remotely. The
	 * launcher's status poll turns the kind to "unknown" once the packet is too old.
	 */
	public boolean isDirectConnect() {
		return isAp();
	}

	public boolean isSameWifi() {
		return isStation();
	}

	public boolean isLocalReachable() {
		return isWireless();
	}

	public boolean isRemote() {
		return isP2p();
	}

	public boolean isStatusStale() {
		return isVeryStale();
	}

	/**
	 * storageType: 0 the phone itself, 1 a plug, 3 an accessory behind a plug.
	 */
	public boolean isPhone() {
		return (storageType == 0);
	}

	public boolean isPlug() {
		return (storageType == 1);
	}

	public boolean isStateTwo() {
		return (storageType == 2);
	}

	public boolean isAccessory() {
		return (storageType == 3);
	}

	/**
	 * Plugs are reached through the cloud when they are not on the LAN.
	 */
	public boolean isCloudEnabled() {
		return isPlug();
	}

	public boolean isHub() {
		// Only a plug counts, even when the 0x200000 bit is set on an accessory.
		return ((storageType == 1) && ((capabilityFlag & 0x200000) != 0L));
	}

	/**
	 * MQTT runs on the hubs, so MQTT is enabled exactly for them.
	 */
	public boolean isMqttEnabled() {
		return isHub();
	}

	public boolean isHdd() {
		return ((capabilityFlag & 0x10000L) != 0);
	}

	public boolean isOdd() {
		return ((capabilityFlag & 0x100000L) != 0);
	}

	public boolean isCamera() {
		return ((capabilityFlag & 0x40000L) != 0);
	}

	public boolean canEject() {
		return isOdd();
	}

	public boolean canBackupPhotos() {
		return isHdd();
	}

	/**
	 * This and the next three checks hold only for accessories; the same bits on other storage
	 * types read as false.
	 */
	public boolean isPixi() {
		return isAccessory() && (((capabilityFlag & 0x200000) != 0) || ((capabilityFlag & 1) != 0) || ((capabilityFlag & 2) != 0));
	}

	public boolean isSmartMeter() {
		return (isAccessory() && ((capabilityFlag & 4) != 0));
	}

	public boolean isAtmosphereSensor() {
		return (isAccessory() && ((capabilityFlag & 8) != 0));
	}

	public boolean isSmartSwitch() {
		return (isAccessory() && ((capabilityFlag & 0x10) != 0));
	}

	public boolean isModeZero() {
		return (mode == 0);
	}
}
