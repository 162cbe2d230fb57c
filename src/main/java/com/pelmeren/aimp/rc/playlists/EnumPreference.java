/*
 * Stores one enum setting in SharedPreferences as the constant's name, under a key string looked
 * up from a resource id through AppSettings, and reads it back, falling back to a default constant
 * when nothing is stored.
 */
package com.pelmeren.aimp.rc.playlists;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelmeren.aimp.rc.settings.prefs.AppSettings;
import com.pelmeren.aimp.rc.util.Utils;

public class EnumPreference<E extends Enum<E>> {
    private int keyResId;
    private E defaultValue;
    private Class<E> enumClass;

    public EnumPreference(int keyResId, Class<E> enumClass, E defaultValue) {
        this.keyResId = keyResId;
        this.defaultValue = defaultValue;
        this.enumClass = enumClass;
    }

    public void save(SharedPreferences sharedPreferences, E value) {
        sharedPreferences.edit().putString(AppSettings.getInstance().getString(keyResId),
                value.name()).apply();
    }

    public E load(Context context) {
        final String key = AppSettings.getInstance().getString(keyResId);
        final String defaultString = defaultValue.toString();
        final String value = Utils.getPreferences(context).getString(key,defaultString);
        // Enum.valueOf throws IllegalArgumentException if the stored text names no constant of
        // enumClass.
        return Enum.valueOf(enumClass, value);
    }
}
