package com.pelmeren.aimp.rc.filechooser;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a RemoteFileItem from its parcel.
 */
public class RemoteFileItemCreator implements Parcelable.Creator<RemoteFileItem> {
    @Override
    public RemoteFileItem createFromParcel(Parcel in) {
        return new RemoteFileItem(in);
    }

    @Override
    public RemoteFileItem[] newArray(int size) {
        return new RemoteFileItem[size];
    }
}
