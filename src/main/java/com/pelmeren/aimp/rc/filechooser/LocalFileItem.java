/*
 * Wraps a java.io.File as a file-chooser entry, answering directory checks, name, type and
 * absolute path from the file on each call. Parcelling writes the superclass state first and then
 * the absolute path, and the Parcel constructor reads them back in that same order.
 */
package com.pelmeren.aimp.rc.filechooser;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class LocalFileItem extends FileChooserItem
{
    private File file;

    public LocalFileItem(File file)
    {
        this.file = file;
    }

    @Override
    public boolean isDirectory()
    {
        return file.isDirectory();
    }

    @Override
    public String getName()
    {
        return file.getName();
    }

    @Override
    public ItemType getType() {
        return isDirectory() ? ItemType.DIR : ItemType.FILE;
    }

    @Override
    public String getPath()
    {
        return file.getAbsolutePath();
    }

    public File getFile()
    {
        return file;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public LocalFileItem(Parcel in) {
        super(in);
        // This read must come after super(in) so that the field order matches writeToParcel.
        file = new File(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        super.writeToParcel(dest, i);
        dest.writeString(file.getAbsolutePath());
    }

    public static final Parcelable.Creator<LocalFileItem> CREATOR = new LocalFileItemCreator();
}
