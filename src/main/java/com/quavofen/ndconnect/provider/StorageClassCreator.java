/*
 * Parcelable creator for StorageClass: createFromParcel builds an instance through the constructor
 * that takes a Parcel, and newArray allocates a StorageClass array of the given size, filled with
 * nulls.
 */
package com.quavofen.ndconnect.provider;

import android.os.Parcel;
import android.os.Parcelable;

class StorageClassCreator implements Parcelable.Creator {

	@Override
	public Object createFromParcel(Parcel source) {
		return createStorageClass(source);
	}
	
	public StorageClass createStorageClass(Parcel aInParcel) {
		return new StorageClass(aInParcel);
	}

	@Override
	public Object[] newArray(int size) {
		return createStorageClassArray(size);
	}

	public StorageClass[] createStorageClassArray(int size) {
		return new StorageClass[size];
	}
	
}
