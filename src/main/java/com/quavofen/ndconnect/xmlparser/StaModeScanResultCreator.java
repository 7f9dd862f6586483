/*
 * Rebuilds StaModeScanResult objects from a Parcel and allocates arrays of them for Parcelable
 * unmarshalling. The raw Creator methods delegate to typed helpers, which call the result's Parcel
 * constructor or create an array whose slots are all null.
 */
package com.quavofen.ndconnect.xmlparser;

import android.os.Parcel;
import android.os.Parcelable;

class StaModeScanResultCreator implements Parcelable.Creator {

    @Override
    public Object createFromParcel(Parcel in) {
        return createScanResult(in);
    }

    @Override
    public Object[] newArray(int size) {
        return newScanResultArray(size);
    }

    public StaModeGetScanResultXmlParser.StaModeScanResult createScanResult(Parcel in) {
        return new StaModeGetScanResultXmlParser.StaModeScanResult(in);
    }

    public StaModeGetScanResultXmlParser.StaModeScanResult[] newScanResultArray(int size) {
        return new StaModeGetScanResultXmlParser.StaModeScanResult[size];
    }

}
