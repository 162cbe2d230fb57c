/*
 * Chooser entry for a local java.io.File; its folder status and type are read from the file system
 * on each call, so it never reports DISK.
 */
package com.pelmeren.aimp.rc.filechooser;

import android.os.Parcel;

import java.io.File;

public class FileItem extends FileChooserItem {

    /**
     * Android uses CREATOR to rebuild items from the array saved in the instance Bundle.
     */
    public static final Creator<FileItem> CREATOR = new Creator<FileItem>() {
        @Override
        public FileItem createFromParcel(Parcel in) {
            return new FileItem(in);
        }

        @Override
        public FileItem[] newArray(int size) {
            return new FileItem[size];
        }
    };

    private File file;

    public FileItem(File file) {
        this.file = file;
    }

    @Override
    public boolean isDirectory() {
        return file.isDirectory();
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public ItemType getType() {
        return isDirectory() ? ItemType.DIR : ItemType.FILE;
    }

    @Override
    public String getPath() {
        return file.getAbsolutePath();
    }

    public File getFile() {
        return file;
    }

    public FileItem(Parcel in) {
        super(in);
        // The path is read after the base fields, matching the order in writeToParcel below.
        file = new File(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(file.getAbsolutePath());
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
