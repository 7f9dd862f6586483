/*
 * Parcelable record of one associated device, so it can travel between screens in intents and
 * bundles. All fields are public and are set directly by callers.
 */
package com.quavofen.ndconnect;

import android.os.Parcel;
import android.os.Parcelable;

import com.quavofen.ndconnect.provider.StorageClass;

/**
 * One associated device or accessory in DeviceManager.associatedList: its device record, the
 * phone's role on it ("admin" or "guest"), the auth token the device issued, and what was last
 * learned about it (firmware version, display name).
 */
public class AssociatedClass implements Parcelable {

	public StorageClass device;
	public String role;
	public String authToken;
	public String firmwareVersion;
	public String displayName;

	public AssociatedClass() {
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them: device, role, authToken,
	 * firmwareVersion, displayName. Changing one side without the other misreads the parcel.
	 */
	public AssociatedClass(Parcel in) {
		device = in.readParcelable(StorageClass.class.getClassLoader());
		role = in.readString();
		authToken = in.readString();
		firmwareVersion = in.readString();
		displayName = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeParcelable(device, flags);
		out.writeString(role);
		out.writeString(authToken);
		out.writeString(firmwareVersion);
		out.writeString(displayName);
	}

	/**
	 * The parcel framework looks this field up by the name CREATOR to rebuild instances, so it
	 * must keep that name and must not be null.
	 */
	public static final Parcelable.Creator<AssociatedClass> CREATOR = new ParcelableCreator();
}
