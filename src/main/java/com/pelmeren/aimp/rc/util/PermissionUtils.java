/*
 * Requests runtime permissions through a fragment and checks grant results, simulating a grant
 * before Android M.
 */
package com.pelmeren.aimp.rc.util;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;

import java.util.Arrays;

public class PermissionUtils {

    public static <T extends Fragment> void requestPermissions(T fragment,
                                                               String[] permissions,
                                                               int requestCode) {

        if (Versions.isMarshmallowOrLater()) {
            fragment.requestPermissions(permissions, requestCode);
        } else {
            // Before Android M, permissions are granted at install time. The fragment's result
            // callback is therefore called directly with every entry 0, which equals
            // PERMISSION_GRANTED.
            int[] byDefaultGranted = new int[permissions.length];
            Arrays.fill(byDefaultGranted, 0);
            fragment.onRequestPermissionsResult(requestCode, permissions, byDefaultGranted);
        }
    }

    public static boolean isPermissionGranted(Activity activity, String permission) {
        int granted = android.support.v4.app.ActivityCompat.checkSelfPermission(activity, permission);
        return granted == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean allGranted(int[] grantResults) {
        if (grantResults.length > 1) {
            throw new IllegalArgumentException("This method accepts only arrays of length one, got " + grantResults.length);
        }
        // An empty result array gives false; larger arrays are rejected above.
        return grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }
}
