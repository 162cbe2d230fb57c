/*
 * Converts an object to a ContentValues row for ProfilesDatabase inserts and updates.
 */
package com.pelmeren.aimp.rc.settings.storage;

import android.content.ContentValues;

public interface ContentValuesInterface {
	public ContentValues toContentValues();
}
