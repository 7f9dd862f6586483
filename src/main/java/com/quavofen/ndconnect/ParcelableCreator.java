/*
 * Rebuilds AssociatedClass instances from a Parcel through its Parcel constructor; newArray
 * returns an array of the requested size whose elements are all null.
 */
package com.quavofen.ndconnect;

import android.os.Parcel;
import android.os.Parcelable;

class ParcelableCreator implements Parcelable.Creator<AssociatedClass> {
   ParcelableCreator() {
   }

   @Override
   public AssociatedClass createFromParcel(Parcel source) {
      return new AssociatedClass(source);
   }

   @Override
   public AssociatedClass[] newArray(int size) {
      return new AssociatedClass[size];
   }
}
