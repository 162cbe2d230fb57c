/*
 * Base class for preference migrations. A subclass declares methods named onVersion_N that take
 * (from, to), and upgrade finds them by reflection and calls those whose N falls in the requested
 * range. All steps share one editor field, which is created at the start of upgrade and applied
 * once in a finally block, so changes written through editor land together after the last step.
 * While the steps run, the preferences field still shows the values from before the upgrade.
 */
package com.pelmeren.aimp.rc.settings.prefs;

import android.content.SharedPreferences;

import com.pelmeren.aimp.rc.profile.ProfileManager;
import com.pelmeren.aimp.rc.util.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class PrefsUpgrader {
    private static final String TAG = "a";
    protected SharedPreferences preferences;
    protected SharedPreferences.Editor editor;
    protected ProfileManager profileManager;

    public PrefsUpgrader(SharedPreferences prefs) {
        preferences = prefs;
        profileManager = ProfileManager.getInstance();
    }

    // Runs the subclass's onVersion_N methods by name, in name order, for every N in (from, to].
    public void upgrade(int from, int to) {
        editor = preferences.edit();
        try {
            Pattern versionPtrn = Pattern.compile("onVersion_(\\d+)");
            // getDeclaredMethods covers only the runtime subclass, not inherited methods, and
            // names that don't match are skipped. Sorting uses plain string comparison, so
            // onVersion_10 would sort before onVersion_2.
            for (Method m : getVersionMethods(getClass().getDeclaredMethods())) {
                Matcher vMatcher = versionPtrn.matcher(m.getName());
                if (vMatcher.find()) {
                    invokeUpgrade(m, Integer.valueOf(vMatcher.group(1)), from, to);
                }
            }
        } finally {
            editor.apply();
        }
    }

    private List<Method> getVersionMethods(Method[] declaredMethods) {
        ArrayList<Method> methods = new ArrayList<>(Arrays.asList(declaredMethods));
        Collections.sort(methods, new MethodNameComparator());
        return methods;
    }

    private void invokeUpgrade(Method m, int methodVersion, int from, int to) {
        // Example: from 1 and to 7 runs onVersion_2 through onVersion_7; from 5 runs only 6 and 7.
        if ((from <= (methodVersion - 1)) && (to >= methodVersion)) {
            try {
                m.setAccessible(true);
                m.invoke(this, from, to);
            } catch (IllegalAccessException | InvocationTargetException e) {
                // A failing step is logged, and the loop goes on with the next method.
                Utils.logException(e);
            }
        }
    }

    private class MethodNameComparator implements Comparator<Method> {
        @Override
        public int compare(Method m1, Method m2) {
            return compareNames(m1, m2);
        }

        public int compareNames(Method m1, Method m2) {
            return m1.getName().compareTo(m2.getName());
        }
    }
}
