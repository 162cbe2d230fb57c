package com.pelmeren.aimp.rc.misc;

import android.content.ContentValues;

/**
 * Indicates objects that expose their state as a ContentValues entry.
 */
public interface ContentValuesSource {

    /**
     * Returns a ContentValues representation of the object.
     * @return values representing the object
     */
    public ContentValues toContentValues();
}
