/*
 * Holds fixed Version constants parsed from strings, plus a check on the running Android API
 * level.
 */
package com.pelmeren.aimp.rc.util;

import android.os.Build;

import com.pelmeren.aimp.rc.misc.Version;

public class Versions {
    public static final Version legacyVersion = new Version("1.2");
    public static final Version currentVersion = new Version("4.11.0.1841");
    public static final Version firstVersion = new Version("1.2");

    public static boolean isMarshmallowOrLater() {
        // True on API level M or later, where permissions are requested at runtime.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
