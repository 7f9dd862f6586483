package com.quavofen.ndconnect.provider;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable record. writeToParcel and readFromParcel must list the same fields in the same order
 * and types, or every later field reads shifted.
 */
public class StorageClass implements Parcelable {
	public int state = -1;
	public long timestamp;
	public String deviceId;
	public String deviceName = "";
	public String address = "";
	public int signalLevel;
	public int channel;
	public String ssid = "";
	public String password = "";
	public String gateway = "";
	public String netmask = "";
	public String dns = "";
	public int priority;
	public String type = "";
	public int port;
	public int retries;
	public int timeout;
	public int status;
	public int mode;
	public long flags;
	public int version;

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
		aOutParcel.writeInt(state);
		aOutParcel.writeLong(timestamp);
		aOutParcel.writeString(deviceId);
		aOutParcel.writeString(deviceName);
		aOutParcel.writeString(address);
		aOutParcel.writeInt(signalLevel);
		aOutParcel.writeInt(channel);
		aOutParcel.writeString(ssid);
		aOutParcel.writeString(password);
		aOutParcel.writeString(gateway);
		aOutParcel.writeString(netmask);
		aOutParcel.writeString(dns);
		aOutParcel.writeInt(priority);
		aOutParcel.writeString(type);
		aOutParcel.writeInt(port);
		aOutParcel.writeInt(retries);
		aOutParcel.writeInt(timeout);
		aOutParcel.writeInt(status);
		aOutParcel.writeInt(mode);
		// The parameter named flags hides the field, so this. is required to write the stored
		// bits.
		aOutParcel.writeLong(this.flags);
		aOutParcel.writeInt(version);
	}

	// Deserialize from parcel in the same order
	private void readFromParcel(Parcel aInParcel) {
		state = aInParcel.readInt();
		timestamp = aInParcel.readLong();
		// A null deviceId survives the round trip as null; the other strings start as "" but can
		// also come back null.
		deviceId = aInParcel.readString();
		deviceName = aInParcel.readString();
		address = aInParcel.readString();
		signalLevel = aInParcel.readInt();
		channel = aInParcel.readInt();
		ssid = aInParcel.readString();
		password = aInParcel.readString();
		gateway = aInParcel.readString();
		netmask = aInParcel.readString();
		dns = aInParcel.readString();
		priority = aInParcel.readInt();
		type = aInParcel.readString();
		port = aInParcel.readInt();
		retries = aInParcel.readInt();
		timeout = aInParcel.readInt();
		status = aInParcel.readInt();
		mode = aInParcel.readInt();
		flags = aInParcel.readLong();
		version = aInParcel.readInt();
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

	public boolean isStateZero() {
		return (state == 0);
	}

	public boolean isStateOne() {
		return (state == 1);
	}

	public boolean isStateTwo() {
		return (state == 2);
	}

	public boolean isStateThree() {
		return (state == 3);
	}

	public boolean hasFlagLargeBuffer() {
		// Only state 1 counts, even when the 0x200000 bit is set.
		return ((state == 1) && ((flags & 0x200000) != 0L));
	}

	public boolean hasFlagHighBit() {
		return ((flags & 0x10000L) != 0);
	}

	public boolean hasFlagMidBit() {
		return ((flags & 0x100000L) != 0);
	}

	public boolean hasFlagLowBit() {
		return ((flags & 0x40000L) != 0);
	}

	/**
	 * This and the next three checks hold only in state 3; the same bits in other states read as
	 * false.
	 */
	public boolean hasAnyTransferFlag() {
		return isStateThree() && (((flags & 0x200000) != 0) || ((flags & 1) != 0) || ((flags & 2) != 0));
	}

	public boolean hasFlagBitTwo() {
		return (isStateThree() && ((flags & 4) != 0));
	}

	public boolean hasFlagBitThree() {
		return (isStateThree() && ((flags & 8) != 0));
	}

	public boolean hasFlagBitFour() {
		return (isStateThree() && ((flags & 0x10) != 0));
	}

	public boolean isModeZero() {
		return (mode == 0);
	}
}
