/*
 * Maps a small font index to an asset file name and loads typefaces from assets. Each loaded
 * typeface is kept in a static map keyed by file name.
 */
package com.pelmeren.aimp.rc.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Loads typefaces from assets and caches them by file name.
 */
public class Fonts {

    private static HashMap<String, Typeface> typefaceCache = new HashMap<>();


    public static Typeface loadTypeface(String name, Context context) {
        Typeface face = typefaceCache.get(name);
        // A failed load returns null and is not cached, so a later call tries the asset again.
        if (face == null) {
            try {
                face = Typeface.createFromAsset(context.getAssets(), name);
            } catch (Exception e) {
                return null;
            }
            typefaceCache.put(name, face);
        }
        return face;
    }

    public static String getFontFileName(int index) {
        final String[] names = new String[] {
            "Roboto-Medium.ttf",
            "Roboto-Light.ttf",
            "RobotoCondensed-Bold.ttf",
            "RobotoCondensed-Regular.ttf"
        };
        // Only indexes 0 to 3 are valid, e.g. 2 gives RobotoCondensed-Bold.ttf. Any other index
        // throws ArrayIndexOutOfBoundsException.
        return names[index];
    }

}
