/*
 * Parcelable creator for VideoRecordingClass. The raw Creator methods return Object, and each
 * delegates to a typed helper that either builds an instance from a Parcel or allocates a
 * null-filled array of the given size.
 */
package com.quavofen.ndconnect.provider;

import android.os.Parcel;
import android.os.Parcelable;

class VideoRecordingCreator implements Parcelable.Creator {

	@Override
	public Object createFromParcel(Parcel source) {
		return createVideoRecordingClass(source);
	}
	
	public VideoRecordingClass createVideoRecordingClass(Parcel aInParcel) {
		return new VideoRecordingClass(aInParcel);
	}

	@Override
	public Object[] newArray(int size) {
		return createVideoRecordingClassArray(size);
	}

	public VideoRecordingClass[] createVideoRecordingClassArray(int size) {
		return new VideoRecordingClass[size];
	}

}
