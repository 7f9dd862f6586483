/*
 * One image entry in the pager list, made Parcelable so it can be passed in intents and bundles.
 */
package com.quavofen.ndconnect.bitmapfun.ui;

import android.os.Parcel;
import android.os.Parcelable;

public class ImageDetailClass implements Parcelable {
    public String url;
    public long size;
    public String localPath;
    public boolean downloaded;

    public ImageDetailClass() {
    }

    public ImageDetailClass(Parcel parcel) {
        readFromParcel(parcel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes url, size and downloaded in that order, and readFromParcel reads them in the same
     * order. localPath is not part of the parcel, so it is null after unparcelling.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(url);
        parcel.writeLong(size);
        parcel.writeByte((byte) (downloaded ? 1 : 0));
    }

    private void readFromParcel(Parcel parcel) {
        url = parcel.readString();
        size = parcel.readLong();
        downloaded = parcel.readByte() != 0;
    }

    public static final Parcelable.Creator<ImageDetailClass> CREATOR = new ImageDetailClassCreator();
}
