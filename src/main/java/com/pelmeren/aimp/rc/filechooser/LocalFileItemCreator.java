package com.pelmeren.aimp.rc.filechooser;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a LocalFileItem from its parcel.
 */
public class LocalFileItemCreator implements Parcelable.Creator<LocalFileItem> {
    @Override
    public LocalFileItem createFromParcel(Parcel in) {
        return new LocalFileItem(in);
    }

    @Override
    public LocalFileItem[] newArray(int size) {
        return new LocalFileItem[size];
    }
}
