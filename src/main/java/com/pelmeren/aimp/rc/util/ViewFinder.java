/*
 * Static lookups that return views, fragments, serializable extras and system services typed by
 * the caller.
 */
package com.pelmeren.aimp.rc.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.io.Serializable;

public class ViewFinder {

    public static <T extends View> T findView(View view, int id) {
        // The return type is inferred from the assignment. A view of another type fails with
        // ClassCastException at the caller.
        return view.findViewById(id);
    }

    public static <T extends View> T findDialogView(Dialog dialog, int id) {
        return dialog.findViewById(id);
    }

    public static <T extends View> T findActivityView(Activity activity, int id) {
        return activity.findViewById(id);
    }

    public static <T extends android.support.v4.app.Fragment> T findSupportFragmentById(android.support.v4.app.FragmentManager fragmentManager, int id) {
        // An unchecked cast; null when no fragment has that id.
        return (T) fragmentManager.findFragmentById(id);
    }

    public static <T extends android.support.v4.app.Fragment> T findSupportFragmentByTag(android.support.v4.app.FragmentManager fragmentManager, String tag) {
        // Uses the support-library FragmentManager; findFragmentByTag below uses the framework
        // one.
        return (T) fragmentManager.findFragmentByTag(tag);
    }

    public static <T extends Fragment> T findFragmentByTag(FragmentManager fragmentManager, String tag) {
        return (T) fragmentManager.findFragmentByTag(tag);
    }

    public static <T extends Serializable> T getSerializableExtra(Intent intent, String name) {
        // An unchecked cast; a missing extra gives null, and a value of another type fails where
        // it is assigned.
        return (T) intent.getSerializableExtra(name);
    }

    public static <T extends Serializable> T getSerializable(Bundle bundle, String name) {
        return (T) bundle.getSerializable(name);
    }

    public static <T> T getSystemServiceOf(Context context, String name) {
        // The caller must pick a type matching the service name, e.g. ConnectivityManager for
        // CONNECTIVITY_SERVICE; the cast is not checked here.
        return (T) context.getSystemService(name);
    }
}
