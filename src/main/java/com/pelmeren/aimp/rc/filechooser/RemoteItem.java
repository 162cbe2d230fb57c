/*
 * Chooser entry for a path on the server, built from a folder path and an entry name joined by
 * backslashes; its type is given by the server or the caller instead of being read from disk.
 * Drives get a display name made from their name with the backslashes removed.
 */
package com.pelmeren.aimp.rc.filechooser;

import android.os.Parcel;
import android.text.TextUtils;

public class RemoteItem extends FileChooserItem {

    public static final Creator<RemoteItem> CREATOR = new Creator<RemoteItem>() {
        @Override
        public RemoteItem createFromParcel(Parcel in) {
            return new RemoteItem(in);
        }

        @Override
        public RemoteItem[] newArray(int size) {
            return new RemoteItem[size];
        }
    };

    private String name;
    private ItemType type;
    private String path;


    public RemoteItem(String name, ItemType type, String path) {
        this.name = name;
        this.type = type;
        this.path = path;
    }

    /**
     * The four-argument form also sets customName, which the chooser uses for the 'Root' and '...'
     * entries.
     */
    public RemoteItem(String customName, String name, ItemType type, String path) {
        this.name = name;
        this.customName = customName;
        this.type = type;
        this.path = path;
    }

    @Override
    public boolean isDirectory() {
        return type == ItemType.DIR;
    }

    @Override
    public ItemType getType() {
        return type;
    }

    public String getBasePath() {
        String path = this.path == null ? "" : this.path;
        // Appends one backslash unless the path is empty or already ends in one, so 'C:\Music'
        // becomes 'C:\Music\', and getPath then joins it with 'song.mp3' into 'C:\Music\song.mp3'.
        return path.isEmpty() || path.endsWith("\\") ? path : path + "\\";
    }

    @Override
    public String getDisplayName() {
        if (getType() == ItemType.DISK) {
            // For example, the name 'C:\' shows as 'C:', or as 'System (C:)' when the custom name
            // is 'System'.
            String diskName = getName().replaceAll("\\\\", "");
            if (!TextUtils.isEmpty(customName)) {
                return customName + " (" + diskName + ")";
            } else {
                return diskName;
            }
        } else {
            return super.getDisplayName();
        }
    }

    @Override
    public String getName() {
        return name == null ? "" : name;
    }

    @Override
    public String getPath() {
        return getBasePath() + getName();
    }

    public RemoteItem(Parcel in) {
        super(in);
        name = in.readString();
        // The type enum goes through writeSerializable and is read back in the same position it
        // was written.
        type = (ItemType) in.readSerializable();
        path = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(name);
        dest.writeSerializable(type);
        dest.writeString(path);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
