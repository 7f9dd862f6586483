/*
 * Parcelable creator for ImageDetailClass. createFromParcel and newArray delegate to typed helpers
 * that rebuild an item from a parcel or allocate an array of the given length.
 */
package com.quavofen.ndconnect.bitmapfun.ui;

import android.os.Parcel;
import android.os.Parcelable;

class ImageDetailClassCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel parcel) {
        return createImageDetail(parcel);
    }

    @Override
    public Object[] newArray(int i) {
        return createArray(i);
    }

    public ImageDetailClass createImageDetail(Parcel parcel) {
        return new ImageDetailClass(parcel);
    }

    public ImageDetailClass[] createArray(int size) {
        return new ImageDetailClass[size];
    }
}
