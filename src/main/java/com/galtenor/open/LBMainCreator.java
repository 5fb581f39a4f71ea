/*
 * Parcelable creator that rebuilds an LBMain from a parcel through its Parcel constructor and
 * allocates LBMain arrays of the requested size.
 */
package com.galtenor.open;

import android.os.Parcel;
import android.os.Parcelable;

final class LBMainCreator implements Parcelable.Creator<LBMain> {

	@Override
	public final LBMain createFromParcel(Parcel in) {
		return new LBMain(in);
	}

	@Override
	public final LBMain[] newArray(int size) {
		return new LBMain[size];
	}
}
