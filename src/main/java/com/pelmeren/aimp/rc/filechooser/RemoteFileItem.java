/*
 * Describes an entry on a remote host, kept as a name, a type and a parent directory path. The
 * full path joins that directory and the name with a backslash separator. Disk entries display
 * their name without backslashes and can carry a custom label. Parcelling writes the superclass
 * state, then the name, type and path, and reads them back in that order.
 */
package com.pelmeren.aimp.rc.filechooser;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class RemoteFileItem extends FileChooserItem
{
    /**
     * name2 holds the file name; the inherited customName holds the optional visible label.
     */
    private String name2;
    private ItemType type;
    private String path;

    public RemoteFileItem(String name, ItemType type, String path)
    {
        this.name2 = name;
        this.type = type;
        this.path = path;
    }

    public RemoteFileItem(String visibleName, String fileName, ItemType type, String path)
    {
        this.name2 = fileName;
        this.customName = visibleName;
        this.type = type;
        this.path = path;
    }

    @Override
    public boolean isDirectory()
    {
        return type == ItemType.DIR;
    }

    @Override
    public ItemType getType()
    {
        return type;
    }

    public String getDirectory()
    {
        String dir = path == null ? "" : path;

        // A null or empty path yields an empty directory, so getPath returns the bare name;
        // otherwise one trailing backslash is ensured, e.g. path "C:\Music" becomes "C:\Music\".
        if (!dir.isEmpty() && !dir.endsWith("\\")) {
            dir += "\\";
        }
        return dir;
    }

    @Override
    public String getDisplayName()
    {
        // For disks every backslash is stripped, e.g. "C:\" becomes "C:"; other types use the
        // inherited display name.
        String name = getType() == ItemType.DISK ? getName().replaceAll("\\\\", "") : super.getDisplayName();
        // Only a disk with a non-empty customName gets the labelled form, e.g. customName "System"
        // with name "C:\" gives "System (C:)".
        return getType() != ItemType.DISK || TextUtils.isEmpty(customName) ? name : customName + " (" + name + ")";
    }

    @Override
    public String getName()
    {
        // A null name maps to an empty string, so getPath and getDisplayName never see null.
        return name2 == null ? "" : name2;
    }

    @Override
    public String getPath()
    {
        return getDirectory() + getName();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public RemoteFileItem(Parcel in) {
        super(in);
        name2 = in.readString();
        // The type travels as a Serializable and must be read at the same position writeToParcel
        // wrote it.
        type = (ItemType) in.readSerializable();
        path = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        super.writeToParcel(dest, i);
        dest.writeString(name2);
        dest.writeSerializable(type);
        dest.writeString(path);
    }

    public static final Parcelable.Creator<RemoteFileItem> CREATOR = new RemoteFileItemCreator();
}
