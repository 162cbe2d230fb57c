/*
 * Shows user-facing toast messages.
 */
package com.pelmeren.aimp.rc.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.widget.Toast;

import com.pelmeren.aimp.rc.R;

/**
 * Wrapper for Toasts
 */
public final class Toasts {


    /**
     * Shows the same fixed string resource as a long toast, whatever exception is passed.
     */
    public static void showNoActivityToast(ActivityNotFoundException e, Context context) {
        Toast.makeText(context, R.string.no_corresponding_activity, Toast.LENGTH_LONG).show();
    }

}
