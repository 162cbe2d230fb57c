/*
 * Base for chooser entries that keeps the state local and remote entries share: a display
 * override, a selected flag and a selectable flag (true by default), all written to a Parcel.
 * Subclasses supply the name, path, type and folder test, and write their own fields after these.
 */
package com.pelmeren.aimp.rc.filechooser;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelmeren.aimp.rc.util.Utils;

public abstract class FileChooserItem implements Parcelable {

    public FileChooserItem() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them; changing one means changing both,
     * and every subclass that reads after them.
     */
    public FileChooserItem(Parcel in) {
        customName = in.readString();
        selected = Utils.isNonZero(in.readInt());
        selectable = Utils.isNonZero(in.readInt());
    }

    public enum ItemType {
        DISK, DIR, FILE
    }

    protected String customName;
    private boolean selected;
    private boolean selectable = true;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(customName);
        dest.writeInt(Utils.boolToInt(selected));
        dest.writeInt(Utils.boolToInt(selectable));
    }

    public String getDisplayName() {
        // A null or empty custom name falls back to getName.
        return TextUtils.isEmpty(customName) ? getName() : customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public boolean toggleSelected() {
        selected = !selected;
        return selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public abstract boolean isDirectory();

    public abstract String getName();

    public abstract ItemType getType();

    public abstract String getPath();
}
